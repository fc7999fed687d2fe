package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDefaultsChangedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationDefaultsChangedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;
import com.ibm.mm.viewer.annotation.CMBPenAnnotation;
import com.ibm.mm.viewer.annotation.CMBSelectedAnnotationToolChangedEvent;
import com.ibm.mm.viewer.annotation.CMBSelectedAnnotationToolChangedListener;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import javax.print.CancelablePrintJob;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Top-level panel hosting the document viewers. It listens to annotation, document state and
 * clipboard events so that tool states and annotation editability follow the selected document.
 * <p>
 * The CMBGenericDocViewer is a Swing component that displays CMB documents of
 * any MIME type.
 * </p>
 *  A generic document viewer bean supporting multiple named annotations
 *  and any document type that has a loadable engine.
 * <p>
 * A Swing panel that shows documents and relays its own opened, selected, state-changed, save and
 * print-status events. Each kind has its own listener list. Every list is called synchronously, in
 * registration order, on the thread that fires the event.
 * <p>
 * A panel that keeps one PSingleDocViewer per open document in activeViewers, with at most one of
 * them selected. Document, annotation and selection commands act on the selected viewer.
 * <p>
 * Swing panel that hosts a set of single-document viewers and keeps its shared actions in step
 * with the selected one. Mode values are 111 (annotation drawing or pointer), 112 (area selection)
 * and 113 (text selection).
 * <p>
 * Panel that exposes document viewing operations by delegating to the selected view or model. Most
 * operations throw UnsupportedOperationException when no suitable view or model is selected; the
 * can... queries return false instead.
 * <p>
 * Generic document viewer. Covers thumbnail handling (docking, floating window,
 * size and position), scrolling lock, cursor selection and annotation tool and
 * annotation operations.
 * <p>
 * Panel that runs printing, clipboard, viewable-page and OCR operations for the selected document.
 * Print jobs and OCR jobs go through printQueue and ocrQueue.
 */
public class CMBGenericDocViewer extends JPanel implements ChangeListener,
		CMBAnnotationCreatedListener, 
		CMBAnnotationDeletedListener,
		CMBAnnotationPropertiesUpdatedListener,
		CMBAnnotationReorderedListener,
		CMBAnnotationMovedListener, 
		CMBAnnotationResizedListener,
		CMBAnnotationSelectedListener,
		CMBDocStateChangedListener,
		CMBGenericDocStateChangedListener,
		ClipboardOwner,
		CMBViewerConstants {

	private static final String copyright =
	"Licensed Materials - Property of Example Corp\n" +
	"\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
	"US Government Users Restricted Rights -\n" +
	"Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
	"Contract with Example Corporation\n";
	
	//--- variables
	// Element members
	// active toolbars, viewers and actions
	private Hashtable activeToolbars = null;
	// The active viewers associated with the open CMBDocuments
	/**
	 * A list of SingleDocViewers managed by this view.
	 * The viewers of the open documents
	 * Holds PSingleDocViewer entries; getViewer casts each element to that type.
	 * Must hold only PSingleDocViewer elements, because filterForPrintableDocuments casts each one.
	 */
	private Vector activeViewers = null;
	/**
	 * Cache of actions by name, filled by createAction; getAllActions treats a null table as empty.
	 */
	private Hashtable actions = null;
	
	// the print queue
	/**
	 * A queue for document printing
	 */
	PPrintQueue printQueue = null;
	POCRQueue ocrQueue = null;
	
	/**
	 * While true, the print status listener returns at once.
	 */
	private boolean isTerminating = false;  // In disposal mode;
	private PSingleDocViewer selectedViewer; // The currently selected viewer
	
	private PToolbarsBorderLayout toolbarsBorderLayout;
	private JPanel toolbarsPanel; // panel for containing the toolbars
	
	// Thumbnail members
	private String thumbnailsPosition = "East"; // Default
	private String thumbnailsRelativeSize = "medium"; // Default
	private Dimension thumbnailSize;
	
	// thumbnailWindow is used for displaying thumbnails in a window.
	JFrame thumbnailWindow = null;
	private boolean thumbnailsDocked = true;
	
	/** CMBStreamingDocServices for this viewer */
	private CMBStreamingDocServices docServices = null;
	// Annotation members
	/**
	 * Annotation services object. Null if annotations are not used.
	 */
	private CMBAnnotationServices annoServices = null;
	
	// Event Listeners
	/**
	 * The listener lists accept duplicates, and a listener added twice is called twice. A remove
	 * takes out only the first matching entry.
	 */
	private Vector docOpenListeners = new Vector();
	private Vector docSelectListeners = new Vector();
	private Vector docStateChangedListeners = new Vector();
	private ArrayList docSaveListeners = new ArrayList();
	private Vector docClosedListeners = new Vector();
	/**
	 * Listeners for help requests, passed on to the dialogs shown by the viewer.
	 */
	private Vector docHelpListeners = new Vector();
	private ArrayList docPrintStatusListeners = new ArrayList();
	

	// Application status
	private boolean isEditable = false;

	// Useful constants
	private static final String VIEWER_CONFIG_DELIM = ",";

	// Local clipboard, so that copied annotations can be told apart from other
	// contents of the system clipboard.
	/**
	 * for storing annotations or pages copied to the clipboard in the
	 * viewer.
	 */
	Clipboard localClipboard = new Clipboard("Generic Doc Viewer local clipboard");

	/**
	 * Print page format (among other things, contains orientation).
	 */
	private PageFormat pageFormat = null;

	// Members for whether something is being shown or not.
	// show thumbnails flag
	private boolean bShowThumbnails = true;

	// -- cursor --
	private Hashtable cursorTable = new Hashtable();

	// User defined print options

	/**
	 * Print preference hashtable.  A Hashtable of PageFormats.
	 * The Key here is MIME type of the document and the Value is the PageFormat
	 */
	private Hashtable printPreference = new Hashtable();

	// -- Actions --
	// Current drawing mode
	// -- popup menu --
	/**
	 * This is the action that is currently in process.
	 */
	private CMBViewerAction currentAction = null;
	// Some local popup menu variables.
	private JPopupMenu pagePopupMenu = null;
	private JPopupMenu doctabPopupMenu = null;
	private JPopupMenu annoPopupMenu = null;
	private JPopupMenu thumbPopupMenu = null;
	private JPopupMenu selectAreaPopupMenu = null;
    private boolean selectInShow = true;
    // holds the effective configuration properties in a Properties object
	/**
	 * All configuration options, saved as user properties
	 * Consulted before the message catalogue by getConfigPropertyOrMessage, so an entry here
	 * overrides the message with the same key.
	 * Only the first printable of a print batch reads these properties. The rest reuse that
	 * printable's page format.
	 * Supplies "NewDocument.annotationtype" when a new document is created.
	 */
    private Properties configProperties = new Properties();

	// holds the system-wide configuration properties in a Properties object
	private Properties systemProperties = new Properties();
	
	private PropertyHandler propertyHandler = new PropertyHandler();

	// contains a copy of all preferences stored in user-level preference nodes
	/**
	 * This is the baseline that haveUserPreferencesChanged compares the current preference-set
	 * values against.
	 */
	private Properties startingUserProperties = new Properties();

	// references to user and system preference nodes for this package
	private Preferences userPrefs = null;
	private Preferences systemPrefs = null;
	
	// name of a property used to determine whether access to system-level
	// preference nodes (for the packages in the viewer) is granted.
	private static final String SYSTEM_PREFS_UPDATE_TEST = "SystemPrefsUpdateTest";

	// indicated whether this application can update system-level preference nodes
	// for this package/application.  If true, then write access to the system
	// preferences store is possible.
	/**
	 * While this is false, updateSystemPreferencesFromProperties writes nothing.
	 */
	private boolean systemPrefsUpdateAccess = false;
	

	/**
	 * Preference sets used to update document view after change
	 * of properties using the document viewer Preferences dialog
	 */
	DefaultMutableTreeNode preferenceSets = null;
	/**
	 * Hashtable to hold custom preference sets
	 * key is the name of the preference set, value is the preference set
	 */
	Hashtable customPreferenceSets = new Hashtable();
	
	/**
	 * Set to true if page manipulation is enabled
	 */
	private boolean pageManipulationEnabled = false;
	/**
	 * Set to true if deleting pages must be confirmed
	 */
	private boolean confirmPageDelete = false;
	private boolean continuousPaginationEnabled = false;
	/**
	 * Set to true if multiple page selection is enabled
	 */
	private boolean multiplePageSelectionEnabled;
	
	// Synchronized scrolling of the views
	private boolean scrollingLocked = false;
	
	/**
	 * While true, updateToolStates returns without touching any action.
	 */
	private boolean selectedViewTemporary = false;
	
	/**
	 * Set to true if new document creation is enabled
	 */
	private boolean createDocumentPrivilege = true;
	/**
	 * The MIME type of new documents which will be created
	 */
	private String  newDocumentMimetype = null;
	
	private PExportDocumentDialog exportDialog = null;
	
	/**
	 * Hashtable to hold custom printables
	 */
	private Hashtable customPrintables = new Hashtable();
	/**
	 * Whether the new print dialog is used (configuration option "printDialog.new").
	 */
	boolean useNewPrintDialog = false;
	boolean useNewFindDialog = false;
	
	// dialog currently being displayed
	/**
	 * The dialog that is being displayed now.
	 * The dialog which is currently being displayed
	 * Set only while the modal print dialog is showing, and null at all other times.
	 */
	private JDialog dialogDisplayed = null;

	private int toolbarOrder = 0; // for keeping track of newly added toolbars
	
	//---- indicate viewed docs
	private Timer docViewedTimer = null;
	
	/**
	 * Current layout class used in the viewer
	 * Select text is allowed only while this is a PTabbedViewerLayout.
	 */
	PViewerLayout currentLayout; // The layout in use.
	int previousLayout = 0;
	// Tab placement for the tab layout
	int tabPosition = 1;
	PFindDialog findDialog;
	/**
	 * Without annotation services this field is the whole mode state. With them, it only tells 113
	 * apart from 112 while the services are in select-area mode.
	 */
	private int currentMode = ANNO_EDIT_MODE;
	
	/**
	 * Holds the arguments of one registerKeyboardAction call so they can be applied again to a new
	 * layout.
	 */
	private class RegisteredKeyboardAction {
		Action action = null;
		KeyStroke keystroke = null;
		/**
		 * A registration uses the WHEN_FOCUSED input map, inherited from JComponent, unless it is
		 * set otherwise.
		 */
		int inputMapID = WHEN_FOCUSED;
	}
	
	private ArrayList registeredKeyboardActions = new ArrayList();
	private ArrayList bookmarksEditListeners;
	
	/**
	 * The order matters: preference nodes first, then the write-access check, then the properties,
	 * then the layout. With null annoServices, annotation defaults and the tool listener are
	 * skipped.
	 */
	public CMBGenericDocViewer(CMBStreamingDocServices docServices, CMBAnnotationServices annoServices, Properties configProps) {
		
		this.setName("CMBGenericDocViewer");
		
		this.docServices = docServices;
		this.annoServices = annoServices;
		
		// Swing hack
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		// Both popup menus and tooltips are made heavyweight so they are not hidden behind
		// heavyweight components. The JPopupMenu setting is static, so it applies to every popup
		// menu created afterwards in this JVM, not only to this viewer's.
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

		// Init hashtables
		activeToolbars = new Hashtable();
		activeViewers = new Vector();
		actions = new Hashtable();

		// Init print queue and OCR queue
		printQueue = new PPrintQueue();
		ocrQueue = new POCRQueue();

		// If a lookup throws, the viewer continues with the nodes left null. When the user lookup
		// throws, the system node is never requested.
		try {
			userPrefs = Preferences.userNodeForPackage(CMBGenericDocViewer.class);
			systemPrefs = Preferences.systemNodeForPackage(CMBGenericDocViewer.class);
		} catch (SecurityException sex) {
			System.out.println(PViewerUtilities.getMessage("preference.securityException"));
		}		
		
		// This must run before initializeViewerUsingProperties, which writes annotation defaults
		// to the system store only when this is true.
		systemPrefsUpdateAccess = systemPrefsAuthorization();

		currentLayout = new PTabbedViewerLayout(this);
		this.initializeViewerUsingProperties(configProps);

		PPageTransferHandler txHandler = new PPageTransferHandler(this);
		this.setTransferHandler(txHandler);
		this.initializeLayout();
		
		// keep the drawing mode and cursor in sync with the selected annotation tool
		if ( annoServices != null ) {
			annoServices.addAnnotationToolListener( new CMBSelectedAnnotationToolChangedListener() {
				public void annotationToolChanged( CMBSelectedAnnotationToolChangedEvent e ) {
					int tool = e.getAnnotationTool();
					switch ( tool ) {
						case 0:
							// make sure that the idle mode is in sync with
							// selected mode
							CMBGenericDocViewer.this.annoServices.setIdleDrawingMode();
							break;
	
						case 20:
							// make sure that the erase mode is in sync with
							// selected mode
							CMBGenericDocViewer.this.annoServices.setEraseMode();
							break;
						
						// This tool changes neither the drawing mode nor page preparation; only
						// the cursor and tool states are refreshed.
						case 21:
							break;
							
						default:	
	  						// Without a selected document there is no page to prepare the tool
	  						// for. The cursor and tool states are still refreshed below.
	  						if (CMBGenericDocViewer.this.getSelectedModel() != null) {
								// prepare the selected tool for the current page
								CMBGenericDocViewer.this.annoServices.prepareToAddAnnotation(e.getAnnotationTool(),
								CMBGenericDocViewer.this.getCurrentPageNumber());
							}
							break;
					}
					CMBGenericDocViewer.this.setCursorFromSelectedAnnotationTool();
					CMBGenericDocViewer.this.updateToolStates();
				}
			});
		}

		// Each newly selected document has its annotation set enabled or disabled again for a
		// sticky tool.
		this.addDocSelectedListener(new CMBGenericDocSelectedListener() {
			public void genericDocSelected(CMBGenericDocSelectedEvent evt) {
				CMBGenericDocViewer.this.checkPageCountForStickyTool();
			}
		});

		// Only changes to this named property trigger the refresh.
		this.addPropertyChangeListener("OCR_CURR_ITEM_VALID"
				, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				CMBGenericDocViewer.this.updateToolStates();
			}
		});

		this.addDocPrintStatusListener(new CMBGenericDocPrintStatusListener() {
			public void printStatusChanged(CMBGenericDocPrintStatusEvent e) {
				// While the viewer is being disposed, print events are ignored: no viewer is
				// touched and tool states are not refreshed.
				if (CMBGenericDocViewer.this.isTerminating) {
					return;
				}
				PDocModel docModel = null;
				switch (e.getStatusType()) {
					// lock the annotations of the documents being printed
					case PRINTSTATUSTYPE_REQUEST:
						{
							// A print status of 1 locks the annotations of every open document
							// that is currently printing, not only the event's document. Status 3
							// below unlocks only the event's document.
							for (Enumeration en = CMBGenericDocViewer.this.activeViewers.elements(); en
											.hasMoreElements();) {
								PSingleDocViewer v = (PSingleDocViewer) en.nextElement();
								CMBAnnotationSet annoSet = null;
								if ( v != null ) {
									docModel = v.getDocModel();
									if ( docModel != null ) {
										if ( CMBGenericDocViewer.this.isDocumentPrinting(docModel.getDocument()) ) {
											annoSet = docModel.getAnnotationSet();
											if ( annoSet != null &&
												 CMBGenericDocViewer.this.getAnnotationServices() != null ) {
												 CMBGenericDocViewer.this.getAnnotationServices().setAnnotationSetEditable(annoSet, false);
											}
										}
									}
								}
							}
						}
						break;
					// unlock the annotations of the event's document
					case PRINTSTATUSTYPE_REMOVE:
						{
							CMBDocument doc = e.getDocument();
							// With no open viewers the lookup is skipped. A document that has no
							// open viewer stays as it is.
							if (CMBGenericDocViewer.this.activeViewers.size() > 0) {
								PSingleDocViewer viewer = CMBGenericDocViewer.this.getViewer(doc);
								if (viewer != null) {
									CMBAnnotationSet annoSet = viewer.getDocModel().getAnnotationSet();
									if ( annoSet != null &&
											 CMBGenericDocViewer.this.getAnnotationServices() != null ) {
											 CMBGenericDocViewer.this.getAnnotationServices().setAnnotationSetEditable(annoSet, true);
										}								}
							}
						}
						break;
					default:
						break;
				}
				CMBGenericDocViewer.this.updateToolStates();
			}
		});
	}


	/**
	 * Makes sure that a sticky annotation tool is properly enabled for the
	 * selected document. The annotation set is enabled if the document is not
	 * printing and the current page number is at least 1. Otherwise it is disabled.
	 */
	private void checkPageCountForStickyTool() {
		CMBAnnotationSet annoSet = null;
		int currentPageNumber = 1;
		PDocModel docModel = this.getSelectedModel();
		// Acts only for a sticky tool with a non-zero tool selected; otherwise editability is left
		// unchanged.
		if ((docModel != null) && isAnnotationToolSticky() && 
		        getAnnotationServices() != null &&
		        getSelectedAnnotationTool() != 0 ) {
			currentPageNumber = docModel.getCurrentPageNumber();
			annoSet = docModel.getAnnotationSet();
			if ( annoSet != null && getAnnotationServices() != null ) { // annoSet should not be null but just in case
				// A page number below 1 always locks the set. A locked set is unlocked only while
				// its document is not printing, so this never undoes the lock taken for printing.
				if ( currentPageNumber < 1 ) {
					getAnnotationServices().setAnnotationSetEditable(annoSet, false);
				} else {
					if ( annoSet.isEditable() == false && 
							!isDocumentPrinting(docModel.getDocument()) ) {
						getAnnotationServices().setAnnotationSetEditable(annoSet, true);
					}
				}
			}
		}
	}

	/**
	 * Private method to initialize the CMBGenericDocViewer from the Java properties object passed on construction
	 * 
	 * @param properties
	 */
	
	private void initializeViewerUsingProperties(Properties properties) {
		String methodName = "initializeViewerUsingProperties";

		if (properties != null) {
			// handoff properties to viewer logger
			ViewerLogger.logDebug(this, methodName, properties.toString());
		}

		if (annoServices != null) {
			// A null argument passes an empty set, so annotation services keep their own defaults.
			// In both cases the effective defaults are read back below.
			if (properties != null) {
				annoServices.setDefaultAnnotationProperties(properties);
			} else {
				// use annotation services defaults
				Properties systemDefaults = new Properties();
				annoServices.setDefaultAnnotationProperties(systemDefaults);
			}

			Properties systemDefaults = new Properties();
			
			// re-load the default annotation properties from the annotation services
			annoServices.getDefaultAnnotationProperties(systemDefaults);

			// The system store is written only when its node was obtained and
			// systemPrefsAuthorization granted write access.
			if (systemPrefs != null && systemPrefsUpdateAccess) {
				Enumeration annoProps = systemDefaults.propertyNames();
				while (annoProps.hasMoreElements()) {
					String name = (String) annoProps.nextElement();
					String value = (String) systemDefaults.getProperty(name);
					// With caller properties every annotation default overwrites the system store.
					// Without them only keys not yet stored are added, so values already saved
					// there survive.
					if (properties != null) {
						try {
							// overwrite all values in system prefs store
							systemPrefs.put(name, value);
						}
						catch (IllegalStateException isx) {
							// the preference node was removed; continue with the next value
							continue;
						}
					}
					else {
						if (keyExists(systemPrefs, name)) {
							// do not overwrite value
						}
						else {
							try {
								// do not overwrite value if it already exists
								systemPrefs.put(name, value);
							}
							catch (IllegalStateException isx) {
								// the preference node was removed; continue with the next value
								continue;
							} 
						}
					}
				}
			}
		}
			
		// read configuration properties from resource file
		Properties defaultProperties = new Properties();
		InputStream defaultConfigStream = getClass().getClassLoader().getResourceAsStream(
			"com/ibm/mm/viewer/CMBViewerConfiguration.properties");
		

		try {
			defaultProperties.load(defaultConfigStream);
		} catch (IOException e) {
			ViewerLogger.logError(this, methodName, e);
		} finally {
			if (defaultConfigStream != null) {
				try {
					defaultConfigStream.close();
				} catch (IOException e) {
					ViewerLogger.logError(this, methodName, e);
				}
			}
		}

		// store the default values without overwriting existing ones
		this.updateSystemPreferencesFromProperties(defaultProperties, false);
		
		// update the system preferences store with values passed in via the properties object passed on creation
		this.updateSystemPreferencesFromProperties(properties, true);

		// The resource file defaults were stored without overwriting, and the caller's properties
		// were stored after them with overwriting, so caller values win over the file in the
		// system store.
		Properties tempProperties = null;
		if (properties != null) {
			// update the systemProperties object with those defaults specified to the Java application on startup
			tempProperties = this.getSystemProperties(defaultProperties);
			// Passing the stored system values to the constructor makes them fall-back defaults.
			// getProperty and propertyNames see them, but get and entrySet see only the caller's
			// values put below.
			systemProperties = new Properties(tempProperties);
			
			Enumeration propNames = properties.propertyNames();
			while (propNames.hasMoreElements()) {
				String name = (String) propNames.nextElement();
				String value = (String) properties.getProperty(name);
							
				// update in the systemProperties object owned by the viewer
				systemProperties.put(name, value);
			}
		} else {
			// just update the systemProperties object with the current system preference values
			systemProperties = this.getSystemProperties(defaultProperties);
		}
		
		// copy all preferences stored in user-level preference nodes, backed by the system properties
		Properties userProperties = this.getUserProperties(systemProperties);
		
		// copy all preferences stored in user-level preference nodes to startingUserProperties
		this.startingUserProperties = this.getUserProperties(null);
		
		// configProperties holds the user-level values backed by systemProperties, so user values
		// win and system values fill the gaps. startingUserProperties is built without that
		// backing.
		configProperties = userProperties;
		ViewerLogger.logDebug(this, methodName, configProperties.toString());

		// update the viewer using these properties
		this.updateViewerFromProperties(true);
	}
	

  /**
   * Reads the viewer settings from the configuration properties and stores them
   * as client properties, optionally registering the property handler for each.
   *
   * @param createListeners <code>true</code> to register the property change listeners.
   */
  private void updateViewerFromProperties(boolean createListeners)
  {
      String key;
      boolean b;
      String s;
      int i;
      String tabColor;

      // sets the default properties used for newly created annotations
      if (annoServices != null)
      {
	annoServices.setDefaultAnnotationProperties(configProperties);
      }

      key = "Annotations.show";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    // The value is stored before the listener is added, so the first load never notifies
    // propertyHandler. On a later reload with createListeners false, a changed value still reaches
    // the handler registered on the first pass. Every key below follows this order.
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Annotations.immediatePreview";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, false);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Annotations.visibleWhileDrag";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, false);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "AnnotationTool.sticky";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, false);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);
      // The sticky setting is also applied directly, not only stored as a client property.
      _setAnnotationToolSticky(b);

      key = "Zoom.default";
      s = PViewerUtilities.getStringProperty(key, configProperties, "fit_actual", PPreferenceSet.ZOOM_DEFAULT_VALUES);
    putClientProperty(key, s);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Zoom.factor";
      // The arguments give the default, 10, followed by the lower and upper bounds, 1 and 99. The
      // other integer keys follow the same pattern.
      i = PViewerUtilities.getIntegerProperty(key, configProperties, 10, 1, 99);
    putClientProperty(key, new Integer(i));
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Document.rotate";
      s = PViewerUtilities.getStringProperty(key, configProperties, "rotate_0", PPreferenceSet.DOCUMENT_ROTATE_VALUES);
    putClientProperty(key, s);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Document.invert";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, false);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Document.enhance";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Document.ocr";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "History.queue";
      i = PViewerUtilities.getIntegerProperty(key, configProperties, 25, 0, 100);
    putClientProperty(key, new Integer(i));
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Printing.annotations.include";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Printing.centerOnPage";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Printing.fitToPage";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Printing.zoom";
      i = PViewerUtilities.getIntegerProperty(key, configProperties, 100, 25, 500);
    putClientProperty(key, new Integer(i));
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Appearance.tab.indicate";
      b = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    putClientProperty(key, b);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Appearance.tab.delay";
      i = PViewerUtilities.getIntegerProperty(key, configProperties, 10, 0, 1024);
    putClientProperty(key, new Integer(i));
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Appearance.tab.fontstyle";
      s = PViewerUtilities.getStringProperty(key, configProperties, "bold", PPreferenceSet.FONT_STYLE_VALUES);
    putClientProperty(key, s);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Appearance.tab.color";
      tabColor = PViewerUtilities.getColorProperty(key, configProperties, "#00FF00");
    putClientProperty(key, tabColor);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Thumbnailbar.position";
      String position = PViewerUtilities.getStringProperty(key, configProperties, "east", PPreferenceSet.POSITION_VALUES);
      // Center is never used for the thumbnail bar and falls back to East. initializeLayout
      // applies the same rule to the raw property.
      if (position.equalsIgnoreCase("Center"))
      {
        position = "East";
      }
    putClientProperty(key, position);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Thumbnailbar.show";
      // Besides the client property, this also overwrites the field that controls whether
      // thumbnails are shown. A reload therefore changes that state as well. The dock flag below
      // works the same way.
      bShowThumbnails = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    putClientProperty(key, bShowThumbnails);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "Thumbnails.dock";
      thumbnailsDocked = PViewerUtilities.getBooleanProperty(key, configProperties, true);
    putClientProperty(key, thumbnailsDocked);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "ThumbnailSize.width";
      // The width and height take no bounds, unlike the other integer settings.
      int w = PViewerUtilities.getIntegerProperty(key, configProperties, 60);
    putClientProperty(key, new Integer(w));
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      key = "ThumbnailSize.height";
      int h = PViewerUtilities.getIntegerProperty(key, configProperties, 77);
    putClientProperty(key, new Integer(h));
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      // With no configured values this gives a 60 by 77 thumbnail size.
      thumbnailSize = new Dimension(w, h);

      key = "ThumbnailSize";
      thumbnailsRelativeSize = PViewerUtilities.getStringProperty(key, configProperties, "medium", PPreferenceSet.RELATIVE_SIZE_VALUES);
    putClientProperty(key, thumbnailsRelativeSize);
      if (createListeners)
	addPropertyChangeListener(key, propertyHandler);

      PThumbnailListModel.setContinuousPaginationEnabled(PViewerUtilities.getBooleanProperty("ContinuousPagination", configProperties, false));
      pageManipulationEnabled = PViewerUtilities.getBooleanProperty("PageManipulation", configProperties, true);
      multiplePageSelectionEnabled = PViewerUtilities.getBooleanProperty("MultiplePageSelection", configProperties, false);

      // These plain string reads replace the values that getBooleanProperty set just above. With
      // no entry, PageManipulation, ConfirmPageDelete, ContinuousPagination and
      // MultiplePageSelection all end up false.
      String pageManipString = configProperties.getProperty("PageManipulation", "false");
      pageManipulationEnabled = Boolean.valueOf(pageManipString).booleanValue();

      String confirmPageDeleteString = configProperties.getProperty("ConfirmPageDelete", "false");
      confirmPageDelete = Boolean.valueOf(confirmPageDeleteString).booleanValue();

      String continuousPaginationString = configProperties.getProperty("ContinuousPagination", "false");
      continuousPaginationEnabled = Boolean.valueOf(continuousPaginationString).booleanValue();

      String multiPageSelectString = configProperties.getProperty("MultiplePageSelection", "false");
      multiplePageSelectionEnabled = Boolean.valueOf(multiPageSelectString).booleanValue();

      newDocumentMimetype = configProperties.getProperty("NewDocument.mimetype", "image/tiff");

      // How the thumbnails are rendered: VISIBLE (0), AHEAD (1) or ALL (2, the default).
      String thumbnailsRendering = configProperties.getProperty("ThumbnailsRendering", "ALL");
      // Any value other than VISIBLE or AHEAD, including a misspelled one, selects mode 2.
      short renderingMode = 2;
      if (thumbnailsRendering.equalsIgnoreCase("VISIBLE")) {
    	  renderingMode = 0;
      } else if(thumbnailsRendering.equalsIgnoreCase("AHEAD")) {
    	  renderingMode = 1;
      }
      PThumbnailListModel.setRenderingMode(renderingMode);

      // PAGE_UP and PAGE_DOWN are bound only when continuous pagination is on. The step is -1 page
      // up and 1 page down. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the keys work while any
      // component inside the viewer has the focus.
      if (continuousPaginationEnabled == true)
      {
	  PFullSizeViewScrollAction upAction = new PFullSizeViewScrollAction(this, "scrollUp", 
									     WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
									     -1, true);
	  KeyStroke upKs = KeyStroke.getKeyStroke("PAGE_UP");
	  upAction.putValue(Action.ACCELERATOR_KEY, upKs);
	  registerKeyboardAction(upAction, upKs, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	  PFullSizeViewScrollAction downAction = new PFullSizeViewScrollAction(this, "scrollDown", 
									       WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
									       1, true);
	  KeyStroke downKs = KeyStroke.getKeyStroke("PAGE_DOWN");
	  downAction.putValue(Action.ACCELERATOR_KEY, downKs);
	  registerKeyboardAction(downAction, downKs, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      }

      // This call, not the one at the top of this block, leaves the final setting in
      // PThumbnailListModel. It always matches continuousPaginationEnabled.
      PThumbnailListModel.setContinuousPaginationEnabled(continuousPaginationEnabled);

  }

  /**
   * Walks up the parent chain and returns the first Frame. It returns null when the panel is not
   * inside a Frame, for example when it sits in a dialog or has not yet been added to a window.
   */
  public Frame getOwningFrame()
  {
    Component comp = this;
    while (comp != null)
    {
      if (comp instanceof Frame)
	return (Frame) comp;
      comp = comp.getParent();
    }
    return null;
  }

  /**
   * Updates the annotation services' components, the popup menus and the
   * preference set components after switching the look&feel.
   */
  public void updateUI()
  {
    // JPanel's constructor calls updateUI before this class's field initializers run. On that call
    // annoServices, the popup menus and preferenceSets are still null, which is why each one is
    // checked first.
    super.updateUI();
    
    if (annoServices != null)
    {
      annoServices.updateComponentUI();
    }
    
    // Popup menus that are not showing are not children of this panel. They miss a look-and-feel
    // switch unless they are updated here one by one.
    if (pagePopupMenu != null)
    {
      SwingUtilities.updateComponentTreeUI(pagePopupMenu);
    }
    if (selectAreaPopupMenu != null)
    {
      SwingUtilities.updateComponentTreeUI(selectAreaPopupMenu);
    }
    if (doctabPopupMenu != null)
    {
      SwingUtilities.updateComponentTreeUI(doctabPopupMenu);
    }

    if (annoPopupMenu != null)
    {
      SwingUtilities.updateComponentTreeUI(annoPopupMenu);
    }
    if (thumbPopupMenu != null)
    {
      SwingUtilities.updateComponentTreeUI(thumbPopupMenu);
    }
    
    // Preference set components are not part of this panel's tree, so each one is updated on its
    // own.
    if (preferenceSets != null)
    {
      // update the components of the preference sets in the tree
      final Enumeration en = getPreferenceSets().preorderEnumeration();
      while (en.hasMoreElements())
      {
	final DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
	if (node.getUserObject() instanceof CMBPreferenceSet)
	{
	  final CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
	  if (ps.getComponent() != null)
	  {
	    final JComponent c = ps.getComponent();
	    if (c != null)
	    {
	      SwingUtilities.updateComponentTreeUI(c);
	    }
	  }
	}
      }
    }
  }

  private void initializeLayout()
  {
    setLayout(new BorderLayout());
    // The starting size is 500 by 200 pixels, before any toolbars or thumbnails are added.
    setPreferredSize(new Dimension(500, 200));

    // Unlike updateViewerFromProperties, this reads the raw property with no list of allowed
    // values. The thumbnailsPosition field, "East", is the default.
    String position = configProperties.getProperty("Thumbnailbar.position", thumbnailsPosition);
    if (position.equalsIgnoreCase("Center"))
    {
      position = "East";
    }

    _setThumbnailsPosition(position);
    String strDockThumbnails = configProperties.getProperty("Thumbnails.dock", "true"); 
    // Only "true", in any case, docks the thumbnails. Any other text, for example "yes", leaves
    // them undocked.
    thumbnailsDocked = strDockThumbnails.equalsIgnoreCase("true")?true:false;
    _dockThumbnails(thumbnailsDocked);

    String strShowThumbnails = configProperties.getProperty("Thumbnailbar.show", "true"); 
    bShowThumbnails = strShowThumbnails.equalsIgnoreCase("true");
    _showThumbnails(bShowThumbnails);

    // A non-numeric width or height throws NumberFormatException out of this method. These values
    // are not range-checked.
    int thumbnailSizeWidth = new Integer(configProperties.getProperty("ThumbnailSize.width", "60")).intValue();
    int thumbnailSizeHeight = new Integer(configProperties.getProperty("ThumbnailSize.height","78")).intValue();
    setThumbnailsSize(new Dimension(thumbnailSizeWidth,thumbnailSizeHeight));

    toolbarsBorderLayout = new PToolbarsBorderLayout();
    toolbarsPanel = new JPanel(toolbarsBorderLayout);
	// remember the position of each toolbar added to the panel
	toolbarsPanel.addContainerListener(new ContainerListener() {
		public void componentAdded(ContainerEvent e) {
			if (e.getChild() instanceof JToolBar) {
				JToolBar toolbar = (JToolBar) e.getChild();
				activeToolbars.keys();
				String name = getToolBarName(toolbar);
				String position = toolbarsBorderLayout.getPosition(toolbar);
				// The position is kept as a client property under "<toolbar name>.position". It is
				// also persisted when user preferences are available.
				putClientProperty(name + ".position", position); //$NON-NLS-1$
				if (userPrefs != null) {
					userPrefs.put(name + ".position", position); //$NON-NLS-1$
				}
			}
		}
		public void componentRemoved(ContainerEvent e) {
		}
	});

    // currentLayout must be set before this method runs. The document view takes the CENTER slot
    // of the toolbars panel.
    toolbarsPanel.add(currentLayout.getViewerComponent(), BorderLayout.CENTER);
    add(toolbarsPanel, BorderLayout.CENTER);

    setupToolbars();
    setupPopupMenus();
    // the toolbars panel itself does not take the keyboard focus
    toolbarsPanel.setFocusable(false);
    if (annoServices != null)
    {
      // whenever the defaults for new annotations change, update the user preferences
      annoServices.addAnnotationDefaultsChangedListener(new CMBAnnotationDefaultsChangedListener()
      {
	// Each event gets a fresh Properties holding only the defaults for that event's annotation
	// class, so only those entries are passed on to the user preferences.
	public void annotationDefaultsChanged(CMBAnnotationDefaultsChangedEvent e)
	{
          Properties properties = new Properties();
          annoServices.getDefaultAnnotationProperties(e.getAnnotationClassName(), properties);
	  updateUserPreferencesFromProperties(properties);
	}
      });
    }
  }

  /**
   * Determines the current screen resolution, or the configured
   * DisplayResolution, and sets it in the document.
   *
   * @param document the document whose resolution will be set.
   */
  private void setDocumentDisplayResolution(CMBDocument document){
    String methodName = "setDocumentDisplayResolution"; //$NON-NLS-1$
    // Zero means no resolution is known. If the screen query fails, for example in a headless
    // environment, the error is logged and the value stays 0.
    int displayResolution = 0;
    try{
        displayResolution = Toolkit.getDefaultToolkit().getScreenResolution();
    }catch (Exception e){
        ViewerLogger.logError(this, methodName, e);
    }
    if( this.configProperties == null ){
        System.out.println(PViewerUtilities.getMessage("DocumentViewer.configPropertiesNotSet")); //$NON-NLS-1$
    } else {
        // A configured DisplayResolution overrides the screen value. A non-numeric entry is
        // ignored, and the screen value is kept.
        String resolution = this.configProperties.getProperty("DisplayResolution");
        if( resolution != null ){
            try{
                displayResolution = Integer.parseInt(resolution);
            }catch (NumberFormatException nfe){
            }
        }
        // A resolution of 0, whether unknown or configured as "0", leaves the document's
        // resolution unchanged. When configProperties is null the document is never touched, even
        // if the screen resolution is known.
        if( displayResolution != 0 )
            document.setDisplayResolution(displayResolution);
    }
  }
  

  public void addDocOpenedListener(CMBGenericDocOpenedListener listener)
  {
    docOpenListeners.addElement(listener);
  }

  public void removeDocOpenedListener(CMBGenericDocOpenedListener listener)
  {
    docOpenListeners.removeElement(listener);
  }

  public void fireCMBDocOpenedEvent(CMBDocument document)
  {
    CMBGenericDocOpenedEvent docOpenedEvent = new CMBGenericDocOpenedEvent(this, document);
    for (int i = 0; i < docOpenListeners.size(); i++)
    {
      CMBGenericDocOpenedListener listener = (CMBGenericDocOpenedListener) docOpenListeners.elementAt(i);
      listener.genericDocOpened(docOpenedEvent);
    }
  }

  public void addDocSelectedListener(CMBGenericDocSelectedListener listener)
  {
    docSelectListeners.addElement(listener);
  }

  public void removeDocSelectedListener(CMBGenericDocSelectedListener listener)
  {
    docSelectListeners.removeElement(listener);
  }

  public void fireCMBDocSelectedEvent(CMBDocument document)
  {
    CMBGenericDocSelectedEvent docSelectedEvent = new CMBGenericDocSelectedEvent(this, document);
    for (int i = 0; i < docSelectListeners.size(); i++)
    {
      CMBGenericDocSelectedListener listener = (CMBGenericDocSelectedListener) docSelectListeners.elementAt(i);
      listener.genericDocSelected(docSelectedEvent);
    }
  }

  public void addDocStateChangedListener(CMBGenericDocStateChangedListener listener)
  {
    docStateChangedListeners.addElement(listener);
  }

  public void removeDocStateChangedListener(CMBGenericDocStateChangedListener listener)
  {
    docStateChangedListeners.removeElement(listener);
  }

  public void fireCMBDocStateChangedEvent(CMBDocument document, int changeType)
  {
    // Page 1 is reported when no model is selected. The event always carries a one-element page
    // array.
    int currentPageNumber = 1;
    if (getSelectedModel() != null)
    {
      currentPageNumber = getSelectedModel().getCurrentPageNumber();
    }
    CMBGenericDocStateChangedEvent docStateChangedEvent = new CMBGenericDocStateChangedEvent(this, document, new int[] {currentPageNumber}, changeType);
    fireCMBDocStateChangedEvent(docStateChangedEvent);
  }

  /**
   * The list is copied before dispatch, so a listener may remove itself.
   */
  private void fireCMBDocStateChangedEvent(CMBGenericDocStateChangedEvent docStateChangedEvent)
  {
    Object[] listeners = docStateChangedListeners.toArray();
    for (int i = 0; i < listeners.length; i++)
    {
      CMBGenericDocStateChangedListener listener = (CMBGenericDocStateChangedListener) listeners[i];
      listener.genericDocStateChanged(docStateChangedEvent);
    }
  }

  /**
   * Adds a CMBGenericDocPrintStatusListener to the viewer
   *
   * @param listener The listener to add.
   */
  public void addDocPrintStatusListener(CMBGenericDocPrintStatusListener listener)
  {
    docPrintStatusListeners.add(listener);
  }

  /**
   * Removes a CMBGenericDocPrintStatusListener from the viewer.
   *
   * @param listener The listener to remove.
   */
  public void removeDocPrintStatusListener(CMBGenericDocPrintStatusListener listener)
  {
    docPrintStatusListeners.remove(listener);
  }

  /**
   * Indicates that a print job's status has changed.
   *
   * @param eventType The type of event that has occured
   * @param documentsQueued The number of documents that are in the current print job
   * @param pagesQueued The number of pages queued in the current print job.
   * @param printJob The print job that generated the event.
   * @param document The document of the event.
   */
  void fireCMBDocPrintStatusEvent(int eventType, int documentsQueued, int pagesQueued, CancelablePrintJob printJob, CMBDocument document)
  {
	  
    CMBGenericDocPrintStatusEvent event = new CMBGenericDocPrintStatusEvent(this, eventType, documentsQueued, pagesQueued, printJob, document);
    for (int i = 0; i < docPrintStatusListeners.size(); i++)
    {
      CMBGenericDocPrintStatusListener listener = (CMBGenericDocPrintStatusListener) docPrintStatusListeners.get(i);
      listener.printStatusChanged(event);
    }
  }

   /**
    * Adds a CMBGenericDocSaveListener to the viewer. <p>
    * The save event carries the action command of the current action.
    * @param listener The listener to add.
    * @see CMBViewerConstants
    */
  public void addDocSaveListener(CMBGenericDocSaveListener listener)
  {
    docSaveListeners.add(listener);
  }

  /**
   * Removes a CMBGenericDocSaveListener from the viewer.
   *
   * @param listener The listener to be removed
   */
  public void removeDocSaveListener(CMBGenericDocSaveListener listener)
  {
    docSaveListeners.remove(listener);
  }

  private void fireCMBDocSaveEvent(CMBDocument document, CMBAnnotationSet annoSet, boolean saveAsNew)
  {
    // The command is null when there is no current action or the action has no ACTION_COMMAND_KEY.
    String actionCommand = null;
    if (getCurrentAction() != null)
      actionCommand = (String) getCurrentAction().getValue(Action.ACTION_COMMAND_KEY);
    CMBGenericDocSaveEvent docSaveEvent = new CMBGenericDocSaveEvent(this, document, annoSet, saveAsNew, actionCommand);
    for (int i = 0; i < docSaveListeners.size(); i++)
    {
      CMBGenericDocSaveListener listener = (CMBGenericDocSaveListener) docSaveListeners.get(i);
      listener.genericDocSave(docSaveEvent);
    }
  }
    
    /**
     * Adds a listener that is told when a document is closed.
     */
    public void addDocClosedListener( CMBGenericDocClosedListener l ) {
        docClosedListeners.addElement( l );
    }

    public void removeDocClosedListener( CMBGenericDocClosedListener l ) {
        docClosedListeners.removeElement( l );
    }

    public void fireCMBDocClosedEvent( CMBDocument doc ) {
        CMBGenericDocClosedEvent e = new CMBGenericDocClosedEvent( this, doc );
        // Listeners are called in the order they were added, on the calling thread, before this
        // method returns.
        for (int i=0; i < docClosedListeners.size(); i++) {
            CMBGenericDocClosedListener l = 
                (CMBGenericDocClosedListener)docClosedListeners.elementAt(i);
            l.genericDocClosed( e );
        }
        
    }
    /**
     * Adds a listener that is told when the user asks for help.
     */

    public void addDocHelpListener( CMBGenericDocHelpListener l ) {
        docHelpListeners.addElement( l );
        
        // The tool states are refreshed now that a help listener is present.
        updateToolStates();
    }

    public void removeDocHelpListener( CMBGenericDocHelpListener l ) {
        docHelpListeners.removeElement( l );
    }

    public void fireCMBDocHelpEvent() {
        CMBGenericDocHelpEvent e = new CMBGenericDocHelpEvent( this ); 
        // Every help listener gets the same event instance.
        for (int i=0; i < docHelpListeners.size(); i++) {
            CMBGenericDocHelpListener l = 
                (CMBGenericDocHelpListener)docHelpListeners.elementAt(i);
            l.onHelp( e );
        }
        
    }
    
    /**
     * Registers a keyboard action with this viewer and the current layout,
     * and remembers it so it can be registered again later.
     * 
     * @param a the action; its command key or else its name is used as key
     * @param k the keystroke
     * @param inputMapID the input map to use
     */
    public void registerKeyboardAction( Action a, KeyStroke k,int inputMapID  ) {
    	
    	// The action command is the key in the action map. The action's name is used when the
    	// command is missing or empty.
    	String aCommand=  (String)a.getValue(Action.ACTION_COMMAND_KEY);
    	if (aCommand == null || aCommand.equals("")) {
    		aCommand =  (String)a.getValue(Action.NAME);
    		
    		// An action with neither a command nor a name is neither registered nor remembered.
    		if (aCommand == null || aCommand.equals(""))
    			return;
    	}
    	
    	
    	// The panel's own maps are filled once here. Only the layout needs registering again
    	// later.
    	getInputMap(inputMapID).put( k, aCommand);
    	getActionMap().put( aCommand, a );
    	
    	// currentLayout must be set before any keyboard action is registered.
    	currentLayout.registerKeyboardAction(a, k, inputMapID);
    	
    	RegisteredKeyboardAction registeredKeyboardAction = new RegisteredKeyboardAction();
    	
    	registeredKeyboardAction.action = a;
    	registeredKeyboardAction.keystroke = k;
    	registeredKeyboardAction.inputMapID = inputMapID;
    	
    	// Registering the same action twice stores two entries, and both are applied again on
    	// every re-registration.
    	registeredKeyboardActions.add(registeredKeyboardAction);
    	
    }
    
    /**
     * Registers the remembered keyboard actions again with the current layout.
     */
    void reregisterKeyboardActions() {
    	// The actions are applied in the order they were registered, so a later one with the same
    	// keystroke ends up on top in the current layout.
    	for (int i = 0; i < registeredKeyboardActions.size(); i++) {
    		RegisteredKeyboardAction registeredKeyboardAction = 
    			(RegisteredKeyboardAction) registeredKeyboardActions.get(i);
    		
        	currentLayout.registerKeyboardAction(
        			registeredKeyboardAction.action, 
        			registeredKeyboardAction.keystroke, 
        			registeredKeyboardAction.inputMapID);
    	}
    }
    
    /**
     * Load the stream(s) paginated document engine. 
     * The content of the inputStream will be loaded and parsed.
     * The implementation is document type specific, but the
     * documents that are recognized are those for which a 
     * CMBDocEngine can be found.
     * 
     * @param firstPart a valid InputStream
     * @param numberOfParts the number of document parts
     * @param docMimeType a mime type string.  
     * @param firstPartMimeType the mime type of the first part
     * @param annoStream a source of annotation data.  Can be null.
     * @param resources a source of resources
     * @return the document, or null when no document services are set
     */
    public synchronized CMBDocument loadDocument( InputStream firstPart, 
                                                  int numberOfParts,
                                                  String docMimeType, 
                                                  String firstPartMimeType,
                                                  InputStream annoStream,
                                                  InputStream resources ) 
        throws IOException,ClassNotFoundException, 
               IllegalAccessException,InstantiationException {
        
        
        // Without document services, a message is printed to standard output and null is returned
        // instead of an exception.
        if (docServices == null) {
            System.out.println(
                PViewerUtilities.getMessage("DocumentViewer.docservicesNotSet"));
            return null;
        }
        
        CMBDocument d = docServices.loadDocument( firstPart,
                                                  numberOfParts,
                                                  docMimeType,
                                                  firstPartMimeType,
                                                  annoStream,
                                                  resources);
       
        return d;
    }

    /**
     * Load an annotation set into this viewer.  The annotation set will
     * be of an appropriate engine type and bound to a CMBDocument.
     *
     * @param annotationStream the raw annotation data
     * @param annotationMimeType one of the supported mimetypes for annotations.
     * @param annotationPosition the position in the array of annotation sets 
     * held in the annotationStream.
     * @param numberOfParts the total number of annotation sets in the 
     * annotationStream.
     * @param partNumber the partNumber of the part we are loading.
     */
    public synchronized CMBAnnotationSet loadAnnotations(
                                                    InputStream annotationStream,
                                                    String annotationMimeType,
                                                    int annotationPosition,
                                                    int numberOfParts,
                                                    int partNumber) 
        throws ClassNotFoundException, IllegalAccessException,
               InstantiationException, CMBAnnotationEngineException {
        
        // Without annotation services, a message is printed and null is returned.
        if (annoServices == null) {
            System.out.println(PViewerUtilities.getMessage("DocumentViewer.annoservicesNotSet"));
            return null;
        }
    
        CMBAnnotationSet s = annoServices.loadAnnotationSet( annotationStream,
            											  annotationMimeType,
            											  annotationPosition,
            											  numberOfParts,
            											  partNumber);
        
  
        return s;
    }
    
    /**
     * Marks the related information of a document as modified or not.
     *
     * @param doc
     * @param value
     */
    public void setRelatedInfoModified( CMBDocument doc, boolean value  ) {
        // The document must have a viewer in this panel.
        PSingleDocViewer pageViewer = getViewer( doc );
        pageViewer.getDocModel().setRelatedInfoModified(value);
        updateToolStates();
    }
    

    
    /**
     * Indicates whether document related information has changed since document load or save
     * @return true if modified
     */
    public boolean canSave() {
        
        //No save operation for pages until a document has been displayed
        if ((getSelectedModel()!=null) && (getSelectedModel().getCurrentPageNumber() <= 0))
            return false;
        
        if (getSelectedDocument()!= null && getSelectedDocument().isModified() )
            return true;
        else if (getSelectedAnnotationSet() != null && getSelectedAnnotationSet().isDirty() )
            return true;
        else if (getSelectedModel()!= null &&  getSelectedModel().isRelatedInfoModified())
            return true;
            
        return false;
    }
    
    /**
     * Save both the document and annotation set for the selected document viewer. 
     */
    public void save( ) {
        
        // A pending pen annotation is committed first, so it is part of the set when that set is
        // checked and saved.
        if ( (annoServices != null)) {
           	annoServices.commitPen();
        }
        
        save(getSelectedDocument(), getSelectedAnnotationSet());
    }
  
    /**
     * Saves the given document and annotation set, through the save listeners
     * when there are any, otherwise only a dirty annotation set is saved.
     */
    private void save( CMBDocument d, CMBAnnotationSet annoSet  ) {
        String methodName = "save";
        // When save listeners exist, they receive the event and do all the saving. Without
        // listeners, only a dirty annotation set is saved here, and the document itself is not
        // written.
        if (docSaveListeners.size() > 0 ) {
            fireCMBDocSaveEvent( d, annoSet, d.isNew() );
        }
        else {
            if (annoSet != null && annoSet.isDirty()) {
                try {
                    annoServices.saveAnnotationSet( annoSet );
                    // The dirty flag is only cleared after a successful save. A failure is logged
                    // and leaves the set dirty.
                    annoSet.setDirty( false );                    
                } catch (CMBAnnotationEngineException aee) {
                	ViewerLogger.logError(this, methodName, aee);
                }
            }
        }
    }
    
    /**
     * Save all open documents that have been modified. 
     */
    public void saveAll( ) {
        
        if (annoServices != null) {
        	annoServices.commitPen();
        }

        // toArray takes a snapshot, so the loop runs over the viewers open at the start, whatever
        // happens to activeViewers during the save.
        Object[] pageViewers = activeViewers.toArray();
        for (int i=0; i < pageViewers.length; i++) {
            PSingleDocViewer pv = (PSingleDocViewer)pageViewers[i];
            PDocModel dm = pv.getDocModel();
            CMBDocument d = dm.getDocument();            
            CMBAnnotationSet annoSet = dm.getAnnotationSet();            
            // A document is saved if its content, its annotations or its related information
            // changed.
            if (d.isModified() || 
                ((annoSet != null) && annoSet.isDirty()) || 
                dm.isRelatedInfoModified()) {
                save(d, annoSet);
            }
        }
    }
    
    /**
     * Saves the selected document as a new document.
     */
    public void saveAsNew( ) {
       
        if (annoServices != null) {
        	annoServices.commitPen();
        }
        // The save event always reports the document as new here, whatever d.isNew() says.
        fireCMBDocSaveEvent( getSelectedDocument(), getSelectedAnnotationSet(), true );
    }
    
    /**
     * Saves the current annotation set for the selected document. 
     */
    public synchronized void saveAnnotations()  {
        String methodName = "saveAnnotations";
        if (annoServices == null)
            return;
        
        try {
            
            //Ensure that a pending pen annotation is also saved
			annoServices.commitPen();
			
            // updateToolStates only runs after a successful save. On failure the error is only
            // logged.
            annoServices.saveAnnotationSet( getSelectedAnnotationSet() );
            if (getSelectedAnnotationSet() != null)
                getSelectedAnnotationSet().setDirty( false );
            
            updateToolStates();
        } catch ( CMBAnnotationEngineException aee) {
          	ViewerLogger.logError(this, methodName, aee);
 
        }
    }
    /**
     * Saves the current annotation for every document. 
     */
    public synchronized void saveAllAnnotations()  {
        String methodName = "saveAllAnnotations";
        if (annoServices == null)
            return;
        
        try {
            // The loop works on a snapshot of the open viewers.
            Object[] pageViewers = activeViewers.toArray();
            for (int i=0; i < pageViewers.length; i++) {
                PSingleDocViewer pv = (PSingleDocViewer)pageViewers[i];
                CMBAnnotationSet annoSet = pv.getDocModel().getAnnotationSet();
                if ((annoSet!=null) && (annoSet.isDirty())) {
                    // The first failed save ends the loop. Sets saved before it are marked clean,
                    // and the rest stay dirty.
                    annoServices.saveAnnotationSet( annoSet );
                    annoSet.setDirty( false );
                }
            }

        } catch (  CMBAnnotationEngineException aee) {
           	ViewerLogger.logError(this, methodName, aee);
        }
    }
    
    /**
     * Indicates whether the selected document can be exported.
     * @return whether the selected model allows export
     */
    public boolean canExport() {
        
        //No export operation without a selected document
        if (getSelectedModel() == null)
            return false;
        
        // Whether export is possible is left to the selected model.
        return (getSelectedModel()).canExport();
    }
    
    /**
     * Exports the document.
     * 
     * @param exportDocOutputStream
     * @param withAnnotations
     * @param reduceColors
     * @param destMimetype
     */
    public void exportDocument(
            OutputStream exportDocOutputStream,
            boolean withAnnotations,
            boolean reduceColors,
            String destMimetype)
                throws CMBViewerException, OutOfMemoryError
    {
        // Export is refused when nothing is selected or the model refuses.
        if (!canExport())
            throw new CMBViewerException ( PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));

        // final check that the engine for this document will support this
        // export operation.
        if ((getSelectedModel() == null) ||
            (getSelectedModel().getDocument() == null))
            throw new CMBViewerException ( PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
            
        String sourceMimeType =
            getSelectedModel().getDocument().getMimeType();
            
        // This final check asks the document's engine whether it can convert from the source mime
        // type to the requested one. Without it, an unsupported export would only fail inside the
        // write.
        if (!getSelectedModel().document.getEngine().canWriteDocument(sourceMimeType,
            destMimetype))
            throw new CMBViewerException ( PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        
        // now go ahead and export it
        exportDocument(
                getSelectedModel(),
                exportDocOutputStream,
                withAnnotations,
                reduceColors, 
                destMimetype);
    }
    
    /**
     * Exports a document.
     * 
     * @param docModel
     * @param exportDocOutputStream
     * @param withAnnotations
     * @param reduceColors
     * @throws CMBViewerException
     */
    void exportDocument(
        PDocModel docModel,
        OutputStream exportDocOutputStream, 
        boolean withAnnotations,
        boolean reduceColors,
        String destMimetype
        )
            throws CMBViewerException, OutOfMemoryError {

        try {
            
            CMBDocument exportableDocument = null;
            
            // a copy of the document is needed when annotations are required
            // or only a subset of pages is viewable
            if (withAnnotations ||
                ((docModel instanceof PPageModel) &&
                 (((PPageModel)docModel).getViewablePageNumbers() != null)))
            {
                CMBDocument document = docModel.getDocument();
                CMBAnnotationSet annoSet = docModel.getAnnotationSet();
    
                ByteArrayOutputStream os2 = new ByteArrayOutputStream();
                ByteArrayOutputStream os1 = new ByteArrayOutputStream();
               
                // write the document to one array and the annotations to the other
                document.write(false, true, os2, document.getMimeType());
                os2.close();
                if (annoSet != null)
                    annoSet.write(os1);
                os1.close();

                // pick the first array 
                byte[] docbytes = os2.toByteArray();
    
                // pick the second array 
                byte[] annobytes = os1.toByteArray();
    
                // convert the byte arrays into stream objects
                ByteArrayInputStream is1 = new ByteArrayInputStream(annobytes);
                ByteArrayInputStream is2 = new ByteArrayInputStream(docbytes);
                
                // create a new CMBDocument object using the encoding
                // of the first part
                String firstPartEncoding =
                    docServices.getServiceCallbacks().getPartEncoding(document, 0);
                    
                // The copy is loaded as a single part, with the annotation bytes as its annotation
                // stream, no resources, and the encoding of part 0 of the source.
                exportableDocument = docServices.loadDocument(is2,
                    1, document.getMimeType(), 
                    document.getMimeType(), 
                    annoSet != null ? is1 : null, null, firstPartEncoding);
    
                // if we are exporting a subset of pages, make sure that we 
                // drop the unwanted pages
                if (docModel instanceof PPageModel) {
                    int[] viewablePageNumbers = ((PPageModel)docModel).getViewablePageNumbers();
                    int pageCount = exportableDocument.getPageCount();
                
                    // Nothing is deleted when the list is empty or lists at least as many entries
                    // as the copy has pages.
                    if ((viewablePageNumbers != null) &&
                        (viewablePageNumbers.length > 0) &&
                        (viewablePageNumbers.length < pageCount))
                    {
                        int start;
                        int end; 
                        
                        // pages are dropped from the end of the document
                        // towards its start; first the pages after the
                        // last viewable page
                        start = viewablePageNumbers[viewablePageNumbers.length-1] + 1;
                        end = pageCount;
                        
                        if (start <= end) 
                            exportableDocument.deletePages(start, end);
                        
                        // now drop the pages in between these parts
                        for (int i=viewablePageNumbers.length-1; i > 0; i--) {
                            end = viewablePageNumbers[i] - 1;
                            start = viewablePageNumbers[i - 1] + 1;
                            
                            if (start <= end) 
                                exportableDocument.deletePages(start, end);
                        }
                        
                        // finally drop the pages before the first viewable page
                        start = 1;
                        end = viewablePageNumbers[0] - 1;
                        
                        if (start <= end) 
                            exportableDocument.deletePages(start, end);
                    }
                }
            }
            // otherwise export the document itself
            else
                exportableDocument = docModel.getDocument();

            exportableDocument.write(
                    withAnnotations,
                    reduceColors,
                    exportDocOutputStream, 
                    destMimetype);

            // Only the temporary copy is dropped. The model's own document stays loaded.
            if (exportableDocument != docModel.document)
                docServices.dropDocument(exportableDocument);
 
        }
        catch (OutOfMemoryError me)
        {
        	// OutOfMemoryError is passed to the caller unchanged, which is why both methods
        	// declare it.
        	throw me;
        }
        catch (Exception e)
        {
            // Every other failure, whether in writing, reloading or deleting pages, reaches the
            // caller as a CMBViewerException carrying the original message.
            throw new CMBViewerException (
                PViewerUtilities.getMessage("exportDialog.cannotBeExported",
                                             new Object[]{e.getMessage()}));

        }
    }
    

    /**
     * Exports the document.
     */
    public void export( ) {
        
        if (!canExport())
            return;
        
        
        // The dialog is built once and reused. Help listeners are copied to it only at that point,
        // so listeners added later are not passed to it.
        if (exportDialog == null) {
            exportDialog = new PExportDocumentDialog(getOwningFrame(),getSelectedModel(),docServices,this);
            
            //add help listeners 
			for (int i=0; i < docHelpListeners.size(); i++) {
	            CMBGenericDocHelpListener l = 
	                (CMBGenericDocHelpListener)docHelpListeners.elementAt(i);

			exportDialog.addDocHelpListener(l);
	        }
            
            
            exportDialog.buildLayout();
            exportDialog.pack();
            exportDialog.setLocationRelativeTo( this );
            
            // dialogDisplayed refers to the export dialog only while show() is running.
            dialogDisplayed = exportDialog;
            exportDialog.show();
            dialogDisplayed = null;
        }
        else {
            // A reused dialog is pointed at the currently selected model before it is shown again.
            exportDialog.updateDialog(getSelectedModel(), docServices);
            dialogDisplayed = exportDialog;
            exportDialog.show();
            dialogDisplayed = null;
        }
        
        // Focus is handed back to the viewer component once the dialog returns.
        currentLayout.getViewerComponent().requestFocus();
    }

   /**
     * Show a loaded document in the viewer.
     */
    public void showDocument( CMBDocument d, CMBAnnotationSet annoSet, String name, String docMimeType) {
        try {
            _showDocument( d, annoSet, name, true, false, null );        	
        }
        catch (IOException ioe) {
            // not raised without viewable page numbers
        }
    }
    /**
     * Show a loaded document in the viewer.
     */
    public void showDocument( CMBDocument d, CMBAnnotationSet annoSet, String name, boolean select ) {
        try {
            _showDocument( d, annoSet, name, select, false, null );        
        }
        catch (IOException ioe) {
            // not raised without viewable page numbers
        }
    }
    
    private void _showDocument(CMBDocument d, 
                               CMBAnnotationSet annoSet, 
                               String name, 
                               boolean select,
                               boolean viewablePageNumbersProvided,
                               int[] viewablePageNumbers) 
            throws CMBDocumentEngineException,IOException, IllegalArgumentException {
        
        // When no engine is available, nothing is added to the viewer. The message is queued with
        // invokeLater so that it is shown on the event dispatch thread.
        if (d.getEngine() == null) {
            // cannot load displayable engine.

            // use swing utilities to ensure that this is handled in the
            // correct thread.
            SwingUtilities.invokeLater(new Runnable()  {
                public void run() {
                    JOptionPane.showMessageDialog( 
                        getOwningFrame(),
                        PViewerUtilities.getMessage("DocumentViewer.noEngineSupport", new Object[]{ d.getMimeType() }), 
                        PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
                        JOptionPane.PLAIN_MESSAGE);
                }
            });
            
            return;
        }

        
        /*
         * If you are not going to select it by default, then don't show the wait cursor.
         */
        selectInShow = select; 
            
        // The first document opened is always selected, even when the caller asked for select
        // false.
        if (activeViewers.size() < 1)
            selectInShow = true;
        
        if (selectInShow) {
          	setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
            updateToolStates();
        }
   
    	//set display resolution based on screen resolution and zoom
    	setDocumentDisplayResolution(d);
    
        PSingleDocViewer pageViewer = createSingleDocViewer( d, annoSet, name);
        
        // The viewer is added before the layout sees the document, so at the activation check
        // below a size above 1 means some other document was already open.
        activeViewers.add( pageViewer );
       
        /*
         * Set the privileges for the viewer
         */
        PDocModel model = pageViewer.getDocModel();
        model.initUsingProperties(configProperties);
        
        // Privileges 3, 2 and 5 follow pageManipulationEnabled, while privilege 4 is granted in
        // both cases.
        if (pageManipulationEnabled) {
            model.setPrivilege( PRIVILEGE_ADD_PAGES, true);
            model.setPrivilege( PRIVILEGE_DELETE_PAGES, true);
            model.setPrivilege( PRIVILEGE_MOVE_PAGES,  true);
            model.setPrivilege( PRIVILEGE_ROTATE_PAGE, true);
        }
        else {
            model.setPrivilege( PRIVILEGE_ADD_PAGES,  false);
            model.setPrivilege( PRIVILEGE_DELETE_PAGES,  false);
            model.setPrivilege( PRIVILEGE_MOVE_PAGES,  false);
            model.setPrivilege( PRIVILEGE_ROTATE_PAGE,  true);
        }
        

        currentLayout.addDocView(d, annoSet, name, selectInShow);

        // The document has already been added to the layout at this point. If the viewable pages
        // are rejected, the document is closed again and the cursor restored before the exception
        // is rethrown to the caller.
        if (viewablePageNumbersProvided) {
            try {
                setViewablePageNumbers( viewablePageNumbers );
            }
            catch (IllegalArgumentException iae) {
                closeDocument( d );
                
               	setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
                validate();
                updateToolStates();
                
                // The same cleanup is done for each exception type, so the caller always sees the
                // original exception.
                throw iae;
            }
            catch (IOException ioe) {
                closeDocument( d );
    
               	setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
                validate();
                updateToolStates();
                
                throw ioe;
            }
            catch (CMBDocumentEngineException dee) {
                // After an engine failure, the layout is not validated again before the rethrow.
                closeDocument( d );
                
               	setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
                updateToolStates();
                
                throw dee;
            }
        }
        
       
        if (selectInShow) {
            // Only when other documents are open is an explicit switch to the new one made.
            if (activeViewers.size() > 1)
                activateDocument( d );
            
            //the viewer component requests focus so the new document's view is active
            currentLayout.getViewerComponent().requestFocus(); 
        }
        else {
         	  //otherwise only build the thumbnails of the document
            buildThumbnails(d);
        }
        
        // The open event is fired before the annotation privileges and display settings are
        // applied.
        setShowAnnotations();
        fireCMBDocOpenedEvent(d);
      

        validate();
        
        //Set the annotation priviledges for the document
        setAnnotationPrivileges(annoSet);
        setAnnotationProperties(annoSet);
        
        //annotations rotate permanently when pages can be manipulated
        if (pageManipulationEnabled && d.getCanManipulatePages() && annoSet != null)
        	annoSet.setPermanentlyRotating(true);
        
        // The flag is reset so that select false only applies for the length of one call.
        selectInShow = true;
        
        updateToolStates();
        
        //add some informational checks
        testAnnotationCorruption( name, annoSet );
        
        // The annotation listeners are added only after privileges and display settings are
        // applied to the set.
        if (annoSet != null) {
            annoSet.addAnnCreatedListener( this );
            annoSet.addAnnDeletedListener( this );
            annoSet.addAnnMovedListener( this );
            annoSet.addAnnPropertiesUpdatedListener( this );
            annoSet.addAnnReorderedListener( this );
            annoSet.addAnnResizedListener( this );
            annoSet.addAnnSelectedListener( this );
        }
        
        
        // The cast chooses which of the two state listener interfaces this viewer is registered
        // under.
        pageViewer.getDocModel().addDocStateChangedListener( (CMBGenericDocStateChangedListener) this );
    }
    
    /*
     * A utility methods for setting annotation privileges at the annotation level.
     */
    private void setAnnotationPrivileges(CMBAnnotationSet anSet) {
    
    	String methodName = "setAnnotationPrivileges";
        /*
         * If there are no annotations just return.
         */
        if ((anSet == null) || 
            (anSet.getAnnotationCount() == 0)) {
            // An empty or missing set returns before updateToolStates.
            return;
        }
        
        try {
         	// The set-level privileges are read once and then copied to every annotation. Null
         	// entries are skipped.
         	boolean update = anSet.getPrivilege(50);
            boolean delete = anSet.getPrivilege(62);
            boolean show = anSet.getPrivilege(7);
            
            Iterator it = anSet.getIterator();
            
            CMBPageAnnotation pa = null;
            
            /*
             * Loop thru and set UPDATE, DELETE, and SHOW privs for each annotation
             */
            while (it.hasNext()) {
                pa = (CMBPageAnnotation)it.next();
                if (pa != null) {
                    pa.setCanUpdate(update);
                    pa.setCanDelete(delete);
                    pa.setCanShow(show);
                    
                    
                }

            }
        }
        catch ( CMBAnnotationEngineException dam ){
         	// A failure is logged, and the tool states are still updated afterwards.
         	ViewerLogger.logError(this, methodName, dam);
        }
      	updateToolStates();
    }

    /*
     * Applies the viewer's annotation display settings to the annotations
     * of the given annotation set.
    */
    private void setAnnotationProperties(CMBAnnotationSet anSet) {
        
        /*
         * If there are no annotations just return.
         */
        if ((anSet == null) || 
            (anSet.getAnnotationCount() == 0)) {
            return;
        }
        
        
        Iterator it = anSet.getIterator();
        
        CMBPageAnnotation pa = null;
        
        
        while (it.hasNext()) {
            pa = (CMBPageAnnotation)it.next();
            
            if (pa != null) {
                 //immediate preview
                 pa.setApplyNow( getAnnotationsImmediatePreview());
                 
                 //visible while dragging
                 pa.setVisibleWhileDragging(getAnnotationsVisibleWhileDrag());

                 //visible indicator
                if (getAnnotationsShow()) {
                    // Drawing is switched on or off for each annotation according to the
                    // viewer-wide show setting.
                    pa.pleaseDraw();
                }
                else {
                    pa.dontDraw();
                }
              
            }

        }
        
    }
        


    
    /*
     * Show a loaded document in the viewer.
     */
    public void showDocument(CMBDocument d, CMBAnnotationSet annoSet, String name) {
        try {
            _showDocument( d, annoSet, name, true, false, null );
        }
        catch (IOException ioe) {
            // not raised without viewable page numbers
        }
    }

    /**
     * Show selected documents in the viewer.  This API should only be used when
     * only some of the pages are to be viewable.
     *
     * @param d
     * @param annoSet
     * @param name
     * @param viewablePageNumbers An array indicating valid page numbers.  Should be ordered
     * and ascending.
     */
    public void showDocument(CMBDocument d, 
                             CMBAnnotationSet annoSet, 
                             String name,
                             int[] viewablePageNumbers)
            throws CMBDocumentEngineException,
                   IOException, 
                   IllegalArgumentException {
        
        _showDocument(d, annoSet, name, true, true, viewablePageNumbers);
    }
    

    /**
     * Show a warning dialog if we've found any annotation corruption.
     */
    private void testAnnotationCorruption( String name, CMBAnnotationSet annoSet ) {
        // Unlike the missing-engine message, this warning is shown directly on the calling thread.
        if (annoSet != null && annoSet.isCorrupt()) {
            JOptionPane.showMessageDialog( 
                getOwningFrame(),
                PViewerUtilities.getMessage("DocumentViewer.annotationCorruption", new Object[]{ name }), 
                PViewerUtilities.getMessage("DocumentViewer.warningMessageTitle"), 
                JOptionPane.WARNING_MESSAGE);
        }
    }


    /*
     * Closes the selected document.
     */
    public synchronized void closeDocument() {
        CMBDocument d = getSelectedDocument();

        // With no selected document, closing does nothing.
        if (d == null)
            return;
        closeDocument(d, true, true);
    }
    
    /**
     * Closes the document
     *
     * @param document
     */
   public synchronized void closeDocument(CMBDocument document) {
        // Closing this way allows prompting.
        closeDocument(document, true, true);
    }

    
	/**
	 * Closes the document.
	 *
	 * @param document an existing document
	 * @param prompt whether the user may be prompted
	 */
	public synchronized void closeDocument(CMBDocument document, boolean prompt) {
		// The third argument is always true in these overloads.
		closeDocument(document, prompt, true);
	}
    /**
     * Returns true when the document may be closed and false when the user kept it open. It has no
     * effect on the viewer list. With no viewer or no model there is nothing to ask about, so
     * closing is allowed.
     */
    public boolean promptBeforeClosing(CMBDocument document) {
        PSingleDocViewer viewer = getViewer(document);
        PDocModel docModel = null;
        CMBAnnotationSet annoSet = null;
        if (viewer == null) {
            return true;
        }
        docModel = viewer.getDocModel();
        if (docModel == null) {
            return true;
        }
        annoSet = docModel.getAnnotationSet();
        // Commit any text still being edited in a focused text field
        if (getAnnotationServices() != null && getSelectedAnnotationTool() == 9){
        	KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        	Component focusOwner = focusManager.getFocusOwner();
        	if (focusOwner instanceof JTextField) {
        		((JTextField) focusOwner).postActionEvent();
        	}
        }

        // This runs before the modified and dirty checks below, so they see the state after the
        // pen commit.
        if (annoServices != null) {
            annoServices.commitPen();
        }
        if (document.isModified() || (annoSet != null && annoSet.isDirty()) || docModel.isRelatedInfoModified()) {
            // For a current page number of zero or less, only OK/Cancel is offered, with no save
            // option. OK closes without saving.
            if (docModel.getCurrentPageNumber() <= 0) {
                activateDocument(document);
                int option = POptionPane.showConfirmDialog(this, PViewerUtilities.getMessage("DocumentViewer.closeWithoutSaveDialogMessage",
                        new String[] { PViewerUtilities.stripHtml(getDocName(document)) }), PViewerUtilities
                        .getMessage("DocumentViewer.closeWithoutSaveDialogTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                switch (option) {
                case JOptionPane.CANCEL_OPTION:
                case JOptionPane.CLOSED_OPTION:
                    return false;
                default:
                    break;
                }
            } else {
                activateDocument(document);
                int option = POptionPane.showConfirmDialog(this, PViewerUtilities.getMessage("DocumentViewer.confirmDialogMessage",
                        new String[] { PViewerUtilities.stripHtml(getDocName(document)) }), PViewerUtilities.getMessage("DocumentViewer.confirmDialogTitle"),
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                switch (option) {
                case JOptionPane.NO_OPTION:
                    break;
                case JOptionPane.CANCEL_OPTION:
                case JOptionPane.CLOSED_OPTION:
                    return false;
                case JOptionPane.YES_OPTION:
                    save();
                    // If the document is still modified after save, the save did not complete, so
                    // the close is refused and the document stays open.
                    if (document.isModified()) {
                        return false;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // Skipped during terminate, which has already called cancelAllPrintJobs before setting
        // isTerminating.
        if (!isTerminating && isDocumentPrinting(document)) {
            activateDocument(document);
            int option = JOptionPane.showConfirmDialog(null, PViewerUtilities.getMessage("DocumentViewer.printWarningDialogMessage", new String[] { PViewerUtilities
                    .stripHtml(getDocName(document)) }), PViewerUtilities.getMessage("DocumentViewer.printWarningDialogTitle"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null);
            // Only YES cancels the print job and lets the close go on. NO and closing the dialog
            // keep the document open.
            switch (option) {
            case JOptionPane.YES_OPTION:
                cancelPrintJob(document);
                break;
            case JOptionPane.NO_OPTION:
                return false;
            default:
                return false;
            }
        }
        return true;
    }
    private synchronized boolean closeDocument(CMBDocument document, boolean prompt, boolean activate) {
        String methodName = "closeDocument";
        PSingleDocViewer viewer = getViewer(document);
        // Both indexes are read before activeViewers.remove below, because the selection fix-up at
        // the end needs the positions the viewers had before the list shrank.
        int index = getViewerIndex(viewer);
        int selectedIndex = getViewerIndex(selectedViewer);
        PDocModel docModel = null;
        CMBAnnotationSet annoSet = null;
        if (viewer == null) {
            return true;
        }
        docModel = viewer.getDocModel();
        if (docModel == null) {
            return true;
        }
        annoSet = docModel.getAnnotationSet();
        // Commit any text still being edited in a focused text field
        if (getAnnotationServices() != null && getSelectedAnnotationTool() == 9){
        	KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        	Component focusOwner = focusManager.getFocusOwner();
        	if (focusOwner instanceof JTextField) {
        		((JTextField) focusOwner).postActionEvent();
        	}
        }
        
        if (annoServices != null) {
            annoServices.commitPen();
        }
        // A refused prompt returns before anything is detached, so the document stays fully open.
        if (prompt) {
            boolean continueClose = promptBeforeClosing(document);
            if (!continueClose) {
                return false;
            }
        }
        // Detach this viewer's model and thumbnails view from this panel's events before the
        // layout closes the document and the viewer is disposed.
        viewer.getDocModel().removeDocStateChangedListener((CMBGenericDocStateChangedListener) this);
        removeDocSelectedListener((CMBGenericDocSelectedListener) viewer.getThumbnailsView());
        currentLayout.closeDocument(document, activate);
        
        activeViewers.remove(getViewer(document));
        
        // Once the last document is closed, focus goes to the owning frame, if there is one.
        if(activeViewers.size()<1 && getOwningFrame()!=null){
			getOwningFrame().requestFocus();
        }
        
        // Dispose failures are logged and swallowed so that the close event and the service drops
        // below still run. The two later try blocks follow the same rule.
        try {
            viewer.dispose();
        } catch (Throwable t) {
            ViewerLogger.logError(this, methodName, t);
        }
        // The indexes were taken before the viewer was removed. Closing a viewer ahead of the
        // selected one shifts the selected one down by one, so selectedIndex - 1 re-activates the
        // same document. For example, with [A, B, C], C selected at 2 and A closed, C is now at 1.
        // Closing a viewer after the selected one changes nothing.
        if (index <= selectedIndex) {
            if (index < selectedIndex) {
                activateDocument(getViewer(selectedIndex - 1).getDocModel().getDocument());
            } else if (index == selectedIndex) {
                stopDocViewedTimer();
                if (activate) {
                    if (activeViewers.size() > 0) {
                        // The closed viewer was the selected one. Its old index now holds its
                        // right-hand neighbour, clamped to the last viewer. With [A, B, C],
                        // closing C at 2 gives min(2, 1) = 1, which is B. When activate is false,
                        // selectedViewer is left as it was.
                        selectedViewer = getViewer(Math.min(index, activeViewers.size() - 1));
                    } else {
                        selectedViewer = null;
                    }
                    if (selectedViewer != null && activeViewers.size() > 0) {
                        activateDocument(selectedViewer.getDocModel().getDocument());
                    }
                }
            }
        }
        // Fired after the selection has moved and before the document and its annotation set are
        // dropped from the services.
        fireCMBDocClosedEvent(document);
        try {
            docServices.dropDocument(document);
        } catch (Throwable t) {
            ViewerLogger.logError(this, methodName, t);
        }
        try {
            if (annoServices != null) {
                annoServices.dropAnnotationSet(annoSet);
            }
        } catch (Throwable t) {
            ViewerLogger.logError(this, methodName, t);
        }
        return true;
    }
    public synchronized void closeAllDocuments() {
        closeAllDocuments(true);
    }
    private synchronized boolean closeAllDocuments(boolean prompt) {
        String methodName = "closeAllDocuments";
        // This is a snapshot, because closeDocument removes entries from activeViewers while the
        // loop runs.
        Object[] pageViewers = activeViewers.toArray();
        try {
            if (prompt) {
                // Every document is prompted before any is closed, so one cancel leaves all of
                // them open.
                for (int i = 0; i < pageViewers.length; i++) {
                    PSingleDocViewer pageViewer = (PSingleDocViewer) pageViewers[i];
                    boolean continueClose = promptBeforeClosing(pageViewer.getDocModel().getDocument());
                    if (!continueClose) {
                        return false;
                    }
                }
            }
        } catch (RuntimeException e) {
            ViewerLogger.logError(this, methodName, e);
        }
        for (int i = 0; i < pageViewers.length; i++) {
            PSingleDocViewer pageViewer = (PSingleDocViewer) pageViewers[i];
            // With activate false, no intermediate document is activated between closes. The
            // selection is cleared once at the end.
            closeDocument(pageViewer.getDocModel().getDocument(), false, false);
        }
        selectedViewer = null;
        return true;
    }
    public synchronized boolean terminate() {
        return terminate(true);
    }
    public synchronized boolean terminate(boolean prompt) {
        // cleanUpComponents sets toolbarsPanel to null, so a second terminate returns true at
        // once.
        if (toolbarsPanel == null) {
            return true;
        }
        currentLayout.suspendDocSelectedEvents(true);
        if (dialogDisplayed != null) {
            dialogDisplayed.dispose();
        }
        cancelAllPrintJobs();
        isTerminating = true;
        closeAllDocuments(prompt);
        // A viewer that is still open means the user kept a document open. Flags and events are
        // restored and nothing else is torn down.
        if (activeViewers.size() > 0) {
            isTerminating = false;
            currentLayout.suspendDocSelectedEvents(false);
            return false;
        }
        // This has to run before activeToolbars is cleared and set to null further down.
        clearAllToolbars();
        registeredKeyboardActions.clear();
        if (actions != null) {
            actions.clear();
            actions = null;
        }
        if (thumbnailWindow != null) {
            thumbnailWindow.dispose();
            thumbnailWindow = null;
        }
        // Sets currentLayout and toolbarsPanel to null, so the viewer cannot be used after this
        // point.
        cleanUpComponents();
        if (activeToolbars != null) {
            activeToolbars.clear();
            activeToolbars = null;
        }
        if (docServices != null) {
            docServices.terminate();
            docServices = null;
        }
        if (annoServices != null) {
            annoServices.terminate();
            annoServices = null;
        }
        configProperties = null;
        currentAction = null;
        cursorTable.clear();
        pageFormat = null;
        if (printPreference != null) {
            printPreference.clear();
            printPreference = null;
        }
        docOpenListeners.clear();
        docSelectListeners.clear();
        docStateChangedListeners.clear();
        docClosedListeners.clear();
        docHelpListeners.clear();
        removeAll();
        System.gc();
        return true;
    }
    private void cleanUpComponents() {
        pagePopupMenu = null;
        doctabPopupMenu = null;
        annoPopupMenu = null;
        thumbPopupMenu = null;
        selectAreaPopupMenu = null;
        currentLayout.dispose();
        currentLayout = null;
        toolbarsPanel.removeAll();
        toolbarsPanel = null;
        removeAll();
        repaint();
    }
    private void clearAllToolbars() {
        // Each toolbar is disposed but left in the table. terminate clears the table afterwards.
        Enumeration e = activeToolbars.elements();
        while (e.hasMoreElements()) {
            CMBViewerToolbar toolbar = (CMBViewerToolbar) e.nextElement();
            toolbar.dispose();
            toolbar = null;
        }
    }
    public boolean canFirstDocument() {
        // True only when the selected viewer is not the first one. A missing selection gives -1,
        // which is false.
        return (activeViewers.indexOf(selectedViewer) > 0);
    }
    public void firstDocument() {
        if (activeViewers.size() > 0) {
            int currentIndex = activeViewers.indexOf(selectedViewer);
            if (currentIndex > 0) {
                PSingleDocViewer viewer = (PSingleDocViewer) activeViewers.elementAt(0);
                activateDocument(viewer.getDocModel().getDocument());
            }
        }
    }
    public boolean canPrevDocument() {
        return (activeViewers.indexOf(selectedViewer) > 0);
    }
    public void prevDocument() {
        if (activeViewers.size() > 0) {
            int currentIndex = activeViewers.indexOf(selectedViewer);
            if (currentIndex > 0) {
                PSingleDocViewer viewer = (PSingleDocViewer) activeViewers.elementAt(currentIndex - 1);
                activateDocument(viewer.getDocModel().getDocument());
            }
        }
    }
    public boolean canNextDocument() {
        // indexOf returns -1 when nothing is selected. With two viewers and no selection this
        // returns true, and nextDocument activates index 0. With no viewers, -1 < -1 is false.
        return activeViewers.indexOf(selectedViewer) < activeViewers.size() - 1;
    }
    public void nextDocument() {
        if (activeViewers.size() > 0) {
            int currentIndex = activeViewers.indexOf(selectedViewer);
            if (currentIndex < activeViewers.size() - 1) {
                PSingleDocViewer viewer = (PSingleDocViewer) activeViewers.elementAt(currentIndex + 1);
                activateDocument(viewer.getDocModel().getDocument());
            }
        }
    }
    public boolean canLastDocument() {
        return activeViewers.indexOf(selectedViewer) < activeViewers.size() - 1;
    }
    public void lastDocument() {
        if (activeViewers.size() > 0) {
            int currentIndex = activeViewers.indexOf(selectedViewer);
            if (currentIndex < activeViewers.size() - 1) {
                PSingleDocViewer viewer = (PSingleDocViewer) activeViewers.elementAt(activeViewers.size() - 1);
                activateDocument(viewer.getDocModel().getDocument());
            }
        }
    }
    public boolean canEnhance() {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return model.canEnhance();
        }
        return false;
    }
    public boolean canInvert() {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return model.canInvert();
        }
        return false;
    }
    public void setEnhance(boolean enhance) throws UnsupportedOperationException {
        PDocModel model = getSelectedModel();
        if (model != null) {
            // A missing selection and a model that cannot enhance each throw with their own
            // message.
            if (canEnhance()) {
                model.setEnhance(enhance);
            } else {
                throw new UnsupportedOperationException(PViewerUtilities.getMessage("Document.cannotBeEnhanced"));
            }
        } else {
            throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.noSelectedDocument"));
        }
    }
    public boolean isEnhanced() throws UnsupportedOperationException {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return model.isEnhance();
        }
        throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.noSelectedDocument"));
    }
    public void setInvert(boolean invert) throws UnsupportedOperationException {
        PDocModel model = getSelectedModel();
        if (model != null) {
            if (canInvert()) {
                model.setInvert(invert);
            } else {
                throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.cannotBeInverted"));
            }
        } else {
            throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.noSelectedDocument"));
        }
    }
    public boolean isInverted() throws UnsupportedOperationException {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return model.isInvert();
        }
        throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.noSelectedDocument"));
    }
    public boolean canPaginate() {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return model.canPaginate();
        }
        return false;
    }
    public boolean canFirstPage() {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel) model).getCurrentPagePosition();
            if (currentPagePosition > 1) {
                value = true;
            }
        }
        return value;
    }
    public void firstPage() throws UnsupportedOperationException {
        // When scrolling is locked, the other full-size view is moved first, with the temporary
        // selection flag set around the call. The selected model is moved after that.
        if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView) getOtherView()).firstPage();
            setSelectedViewTemporary(false);
        }
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            ((PPageModel) model).firstPage();
        } else {
            // Models that are not page models cannot page. The locked view above has already moved
            // by the time this throws.
            throw new UnsupportedOperationException();
        }
    }
    public boolean canLastPage() {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel) model).getCurrentPagePosition();
            int pageCount = ((PPageModel) model).getPageCount();
            if (currentPagePosition < pageCount) {
                value = true;
            }
        }
        return value;
    }
    public void lastPage() throws UnsupportedOperationException {
        if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView) getOtherView()).lastPage();
            setSelectedViewTemporary(false);
        }
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            ((PPageModel) model).lastPage();
        } else {
            throw new UnsupportedOperationException();
        }
    }
    public boolean canPrevPage() {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel) model).getCurrentPagePosition();
            if (currentPagePosition > 1) {
                value = true;
            }
        }
        return value;
    }
    public void prevPage() throws UnsupportedOperationException {
        if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView) getOtherView()).prevPage();
            setSelectedViewTemporary(false);
        }
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            ((PPageModel) model).prevPage();
        } else {
            throw new UnsupportedOperationException();
        }
    }
    public boolean canNextPage() {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel) model).getCurrentPagePosition();
            int pageCount = ((PPageModel) model).getPageCount();
            // Page positions start at 1.
            if (pageCount > currentPagePosition) {
                value = true;
            } else if (pageCount == -1) {
                if (((PPageModel) model).isValidPagePosition(currentPagePosition + 1)) {
                    value = true;
                }
            }
        }
        return value;
    }
    public void nextPage() throws UnsupportedOperationException {
        if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView) getOtherView()).nextPage();
            setSelectedViewTemporary(false);
        }
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            ((PPageModel) model).nextPage();
        } else {
            throw new UnsupportedOperationException();
        }
    }
    public boolean canUndo() {
        if (getSelectedModel() == null) {
            return false;
        }
        if (isDocumentPrinting(getSelectedDocument())) {
            return false;
        }
        return getSelectedModel().getTaskManager().canUndo();
    }
    private String getUndoDescription() {
        if (getSelectedModel() == null) {
            return "";
        }
        return getSelectedModel().getTaskManager().getUndoDescription();
    }
    public void undo() {
        // Nothing is checked here. Callers check canUndo first, which is false when nothing is
        // selected or while the document is printing.
        new PUndoTask(getSelectedModel().getTaskManager());
    }
    public boolean canRedo() {
        if (getSelectedModel() == null) {
            return false;
        }
        if (isDocumentPrinting(getSelectedDocument())) {
            return false;
        }
        return getSelectedModel().getTaskManager().canRedo();
    }
    private String getRedoDescription() {
        if (getSelectedModel() == null) {
            return "";
        }
        return getSelectedModel().getTaskManager().getRedoDescription();
    }
    public void redo() {
        new PRedoTask(getSelectedModel().getTaskManager());
    }
    /**
     * The task goes to the selected model's task manager, and tool states are refreshed
     * afterwards.
     */
    public void addToUndoQueue(CMBViewerTask task) {
        getSelectedModel().getTaskManager().invokeTask(task, false);
        updateToolStates();
    }
    void updateThumbnailImages(int startPage, int endPage) {
        if (selectedViewer != null && selectedViewer.getThumbnailsView() != null) {
            selectedViewer.getThumbnailsView().updateThumbnails(startPage, endPage);
        }
    }
    void updateThumbnailImages() {
        // Refreshes the whole range of positions from 1 to the page count.
        updateThumbnailImages(1, getPageCount());
    }
    /**
     * The entries are page numbers, converted to positions, and each page is refreshed as its own
     * one-page range.
     */
    void updateThumbnailImages(int[] selectedPages) {
        PPageModel model = (PPageModel) getSelectedModel();
        for (int i = 0; i < selectedPages.length; i++) {
            updateThumbnailImages(model.getPagePosition(selectedPages[i]), model.getPagePosition(selectedPages[i]));
        }
    }
    /**
     * Registers on the model that is selected at the time of the call.
     */
    public void addDocStateChangedListener(CMBDocStateChangedListener listener) {
        getSelectedModel().addDocStateChangedListener(listener);
    }
    public void removeDocStateChangedListener(CMBDocStateChangedListener listener) {
        getSelectedModel().removeDocStateChangedListener(listener);
    }
    public void fireCMBDocStateChangedEvent(CMBDocument document) {
        fireCMBDocStateChangedEvent(document, CHANGETYPE_UNKNOWN);
    }
    public void handleDocStateChangedEvent(CMBDocument document) {
    }
    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {
        // The tool and page number are captured before the pen commit and tool updates below
        // change them. The defaults are 0 and 1 when there are no services or no model.
        int currAnnotationTool = 0;
        if (getAnnotationServices() != null) {
            currAnnotationTool = getSelectedAnnotationTool();
        }
        int currentPageNumber = 1;
        if (getSelectedModel() != null) {
            currentPageNumber = getSelectedModel().getCurrentPageNumber();
        }
        if (getAnnotationServices() != null && evt.getChangeType() == CHANGETYPE_PAGE) {
            getAnnotationServices().commitPen();
        }
        checkPageCountForStickyTool();
        updateToolStates();
        if (getAnnotationServices() != null && (evt.getChangeType() == CHANGETYPE_PAGES_SELECTED
                || evt.getChangeType() == CHANGETYPE_PAGE)) {
            setSelectedAnnotation(null);
        }
        fireCMBDocStateChangedEvent(evt);
        // The cursor is reset on every change outside mode 113. The sticky tool cursor below may
        // then replace it.
        if (getCurrentMode() != SELECT_TEXT_MODE) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        if (getCurrentMode() == SELECT_TEXT_MODE && evt.getChangeType() == CHANGETYPE_OCR_CANCEL) {
            setCurrentMode(ANNO_EDIT_MODE);
        }
        // The tool cursor comes back only when a tool was selected before this event and the page
        // number was above 0.
        if (getCurrentMode() == ANNO_EDIT_MODE && currAnnotationTool != 0 && isAnnotationToolSticky()
                && currentPageNumber > 0) {
            setCursorFromSelectedAnnotationTool();
        }
        if (getCurrentMode() == SELECT_TEXT_MODE && canSelectText() && evt.getChangeType() != CHANGETYPE_OCR_CANCEL
                && evt.getChangeType() != CHANGETYPE_TEXT_SELECTED && evt.getChangeType() != CHANGETYPE_PAGECNT
                && evt.getChangeType() != CHANGETYPE_PAGE_OCR) {
            selectText();
        }
        // The area selection is cleared to an empty rectangle on every change type except 11.
        if (getCurrentMode() == SELECT_AREA_MODE && evt.getChangeType() != CHANGETYPE_MODE_AREA) {
            setSelectAreaRectangle(new Rectangle(0, 0, 0, 0));
        }
    }

	public void stateChanged(ChangeEvent e) 
	{
	}

	/**
	 * Unknown modes throw IllegalArgumentException. Mode 113 is silently ignored when text cannot
	 * be selected.
	 */
	public void setCurrentMode(int mode) throws IllegalArgumentException 
	{
		int oldMode;
		switch (mode) 
		{
		case ANNO_EDIT_MODE:
			// Read before anything changes so the state-changed event fires only on a real
			// transition.
			oldMode = getCurrentMode();
			// With annotation services present, currentMode is not written here; getCurrentMode
			// reports 111 once the services leave select-area mode.
			if (annoServices == null)
				currentMode = mode;
			else
				annoServices.setIdleDrawingMode();
			if (oldMode != mode)
				this.getSelectedModel().fireDocStateChangedEvent(CHANGETYPE_MODE_ANN);
			updateToolStates();
			break;

		case SELECT_AREA_MODE:
 			if (annoServices == null)
 			{
                // Without annotation services only the field changes: no event is fired and
                // annoServices is not touched.
                currentMode = SELECT_AREA_MODE;
 			}
			else
			{
                oldMode = getCurrentMode();
                // Must be set before setSelectAreaMode. getCurrentMode returns 113 for as long as
                // this field still holds 113.
                currentMode = SELECT_AREA_MODE;
				if (oldMode != mode)
					this.getSelectedModel().fireDocStateChangedEvent(CHANGETYPE_MODE_AREA);
				annoServices.setSelectAreaMode();
			}
			break;

		case SELECT_TEXT_MODE:
 			if (canSelectText() == true)
 			{
   				oldMode = getCurrentMode();
				currentMode = SELECT_TEXT_MODE;
				if (oldMode != mode)
					this.getSelectedModel().fireDocStateChangedEvent(CHANGETYPE_MODE_AREA);
				if (annoServices != null) 
					annoServices.setSelectAreaMode();
			}
			break;

		default:
			throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.invalidMode", new Object[]{new Integer (mode)}));
		}
	}

	/**
	 * The annotation services' state takes precedence over the stored field, so a stored 113 reads
	 * as 111 once they are no longer in select-area mode.
	 */
	public int getCurrentMode() 
	{
		if (annoServices == null)
		{
            return this.currentMode;
        }
		else
		if (annoServices.isSelectAreaMode() == true)
		{
			if (currentMode != SELECT_TEXT_MODE)
			{
				return SELECT_AREA_MODE;
			}
			else
			{
				return SELECT_TEXT_MODE;
			}
		}
		else
		{
			return ANNO_EDIT_MODE;
		}
	}

	public int getCurrentPageNumber() 
	{
		return getSelectedModel().getCurrentPageNumber();
	}
	
    /**
     * Throws when no document is selected. Returns 0, with the error logged, when reading the page
     * count fails.
     */
    public int getPageCount() throws UnsupportedOperationException 
	{
		String methodName = "getPageCount";
		int result = 0;
		CMBDocument document = getSelectedDocument();
		if (document != null) 
		{
			try {
				result = document.getPageCount();
			}
			catch(IOException ioe) {
				ViewerLogger.logError(this, methodName, ioe);
			}
		}
		else
			throw new UnsupportedOperationException();
		return result;
	}
	
	public boolean isPageCountDetermined()
	{
		PDocModel model = this.getSelectedModel();
		if (model == null)
			return false;
		// A model page count of -1 means the count is not known yet.
		return model.getPageCount() > -1;
	}
	
	/* update state of toolbar buttons and menu items */
	void updateToolStates() 
	{
		String methodName = "updateToolStates";
		if (isSelectedViewTemporary() == true)
			return;		

		try 	
		{
			// These flags stay false when there is no annotation set or the privilege lookup
			// throws, which disables all annotation tools.
			boolean bCreateAnnoPrivilege = false;
			boolean bDeleteAnnoPrivilege = false;
			boolean bViewAnnoPrivilege = false;
			boolean bUpdateAnnoPrivilege = false;
			CMBAnnotationSet selectedAnno = this.getSelectedAnnotationSet();

			if (selectedAnno != null) 
			{
				try 
				{
					bCreateAnnoPrivilege = selectedAnno.getPrivilege(8);
					bDeleteAnnoPrivilege = selectedAnno.getPrivilege(62);
					bViewAnnoPrivilege = selectedAnno.getPrivilege(7);
					bUpdateAnnoPrivilege = selectedAnno.getPrivilege(50);
				}
				catch (CMBAnnotationEngineException aee)
				{
					ViewerLogger.logError(this, methodName, aee);
				}			
			}

            PDocModel docModel = getSelectedModel();
            // A current page number of 0 or less counts as an empty document, and most actions
            // below are disabled for it.
            boolean isDocNonEmpty = docModel != null && docModel.getCurrentPageNumber() > 0;

			// File menu
			getAction("save_doc") .setEnabled(canSave());
			getAction("new_doc") .setEnabled(canCreateDocument());
			// export_doc may be absent from the actions table; the other names are looked up
			// without a check.
			if (actions.get("export_doc") != null)
				getAction("export_doc") .setEnabled(canExport());
			getAction("save_as") .setEnabled(getSelectedDocument() != null && isDocNonEmpty);
			getAction("print") .setEnabled(canPrint());
			getAction("print_all") .setEnabled(canPrintAllDocuments());
			getAction("selectAll").setEnabled(canSelectAllPages());
			getAction("deselectAll").setEnabled(canDeselectAll());

			// Edit menu
			getAction("cut").setEnabled(canCut());
			// The description is re-applied each time, because the operation it names changes as
			// the undo and clipboard state changes.
			updateToolDescriptions("cut", getCutDescription());
			getAction("copy") .setEnabled(canCopy());
			updateToolDescriptions("copy", getCopyDescription());
			getAction("paste") .setEnabled(canPaste());
			updateToolDescriptions("paste", getPasteDescription());
			getAction("delete") .setEnabled(canDelete());
			updateToolDescriptions("delete", getDeleteDescription());
			getAction("undo") .setEnabled(canUndo());
			updateToolDescriptions("undo", getUndoDescription());
			getAction("redo") .setEnabled(canRedo());
			updateToolDescriptions("redo", getRedoDescription());

			// View menu
			getAction("rotate_90") .setEnabled(canRotate());
			getAction("rotate_180") .setEnabled(canRotate());
			getAction("rotate_270") .setEnabled(canRotate());
			getAction("rotate_pages") .setEnabled(canRotate());
			getAction("zoom_in") .setEnabled(canZoomIn());
			getAction("zoom_out") .setEnabled(canZoomOut());
			getAction("zoom_custom") .setEnabled(canZoomIn() || canZoomOut());
			getAction("fit_height") .setEnabled(canZoomIn() || canZoomOut());
			((CMBViewerAction)getAction("fit_height")).setSelected(this.getSelectedView() != null ? 
					this.getSelectedView().getFit() == FIT_HEIGHT : false);
			getAction("fit_width") .setEnabled(canZoomIn() || canZoomOut());
			((CMBViewerAction)getAction("fit_width")).setSelected(this.getSelectedView() != null ? 
					this.getSelectedView().getFit() == FIT_WIDTH : false);
			getAction("fit_window") .setEnabled(canZoomIn() || canZoomOut());
			((CMBViewerAction)getAction("fit_window")).setSelected(this.getSelectedView() != null ? 
					this.getSelectedView().getFit() == FIT_IN_WINDOW : false);
			getAction("fit_actualsize") .setEnabled(canZoomIn() || canZoomOut());
			((CMBViewerAction)getAction("fit_actualsize")).setSelected(this.getSelectedView() != null ? 
					this.getSelectedView().getFit() == FIT_ACTUAL_SIZE && this.getSelectedModel() != null && this.getSelectedModel().getScale() == 1.0 : false);
			getAction("enhance") .setEnabled(canEnhance());
			((CMBViewerAction)getAction("enhance")).setSelected(this.getSelectedModel() != null ? canEnhance() && isEnhanced(): false);
			getAction("invert") .setEnabled(canInvert());
			((CMBViewerAction)getAction("invert")).setSelected(this.getSelectedModel() != null ? isInverted(): false);
 			getAction("find") .setEnabled(canFind());
 
 			CMBViewerAction showHideThumbAction = (CMBViewerAction)getAction("showhidethumb");
			// Layout 3 is the thumbnails-only layout, where showing or hiding thumbnails does not
			// apply.
			showHideThumbAction.setEnabled(isDocNonEmpty && getViewerLayout() != 3);
			showHideThumbAction.setSelected(this.getSelectedModel() != null ? 
				this.bShowThumbnails && getViewerLayout() != 3 : false);
 
 			// Window menu
			getAction("close_doc") .setEnabled(getSelectedModel() != null);
			getAction("close_all_doc") .setEnabled(activeViewers.size() > 0);

			// Help menu
			getAction("help") .setEnabled(!docHelpListeners.isEmpty());

			// Select Area Mode
			boolean canSelectArea = (this.getSelectedModel() != null && this.getSelectedView() != null);
			getAction("selectArea") .setEnabled(canSelectArea && isDocNonEmpty);
			((CMBViewerAction)getAction("selectArea")) .setSelected(
				canSelectArea && isDocNonEmpty && this.getCurrentMode() == SELECT_AREA_MODE);

			// Annotation Pointer Mode
			boolean canCreateAnnotation = docModel != null && this.getSelectedView() != null && bCreateAnnoPrivilege &&
                !isDocumentPrinting(docModel.getDocument());
			boolean canSelectAnnotation = docModel != null && this.getSelectedView() != null && bViewAnnoPrivilege;
			// Each button below is selected only in mode 111 with annotation services present.
			// Tool numbers are: 0 pointer, 1 Arrow through 9 Text in the order listed, 20 eraser.
			getAction("pointer") .setEnabled((canCreateAnnotation || canSelectAnnotation) && isDocNonEmpty);
			((CMBViewerAction)getAction("pointer")) .setSelected((canCreateAnnotation || canSelectAnnotation) && 
				isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE && this.getAnnotationServices() != null ? 
					this.getSelectedAnnotationTool() == 0 : false);

			// Annotations
			getAction("Arrow") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Arrow")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE &&
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 1 : false);
			getAction("Circle") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Circle")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE &&
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 2 : false);
			getAction("Highlight") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Highlight")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 3 : false);
			getAction("Line") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Line")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 4 : false);
			getAction("Note") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Note")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 5 : false);
			getAction("Pen") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Pen")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 6 : false);
			getAction("Rect") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Rect")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 7 : false);
			getAction("Stamp") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Stamp")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 8 : false);
			getAction("Text") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Text")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == ANNO_EDIT_MODE && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 9 : false);
			boolean annotationSelected = this.getAnnotationServices() != null ? 
				this.getSelectedAnnotation() != null : false;

			// Annotation Actions
			boolean canUpdateAnnotation = this.getAnnotationServices() != null ? 
				this.getSelectedAnnotation() != null && this.getSelectedAnnotation().canUpdate() &&
					this.getSelectedAnnotationSet().isEditable(): false;
			getAction("move_front") .setEnabled(canUpdateAnnotation && isDocNonEmpty);
			getAction("send_back") .setEnabled(canUpdateAnnotation  && isDocNonEmpty);
			getAction("properties") .setEnabled(annotationSelected && isDocNonEmpty);
			boolean annotationExistsInDocument = this.getSelectedAnnotationSet() != null ? 
				this.getSelectedAnnotationSet().getAnnotationCount() > 0 : false;
			boolean annotationExistsOnPage = this.getSelectedAnnotationSet() != null ? 
				this.getSelectedAnnotationSet().getPageAnnotations(
					this.getCurrentPageNumber()).length > 0 : false;

			// Enabled only when the document has annotations and the user may create or view them.
			CMBViewerAction hideShowAnnotationsAction = (CMBViewerAction)getAction("hide_show");
			hideShowAnnotationsAction .setEnabled(annotationExistsInDocument &&
                (bCreateAnnoPrivilege || bViewAnnoPrivilege) && isDocNonEmpty);
			boolean annotationsShowing = annotationExistsInDocument && 
				(bCreateAnnoPrivilege || bViewAnnoPrivilege) && this.getAnnotationsShow() && isDocNonEmpty;
			hideShowAnnotationsAction .setSelected(annotationsShowing);

			boolean canEraseAnnotation =  docModel != null && bDeleteAnnoPrivilege && (bCreateAnnoPrivilege || bViewAnnoPrivilege)
				&& isDocNonEmpty && !isDocumentPrinting(docModel.getDocument());
			// Unlike hide_show, the eraser needs annotations on the current page, not just
			// somewhere in the document.
			getAction("eraser") .setEnabled(annotationExistsOnPage && canEraseAnnotation);
			((CMBViewerAction)getAction("eraser")) .setSelected(
				annotationExistsOnPage && canEraseAnnotation && this.getAnnotationServices() != null? 
					this.getSelectedAnnotationTool() == 20 : false);

			// Navigate menu
			getAction("page_first") .setEnabled(canFirstPage());
			getAction("page_prev") .setEnabled(canPrevPage());
			// Needs a known page count and at least one other page reachable.
			getAction("goto_page") .setEnabled(this.isPageCountDetermined() && (canNextPage() || canPrevPage()));
			getAction("page_next") .setEnabled(canNextPage());
			getAction("page_last") .setEnabled(canLastPage());
			getAction("doc_first") .setEnabled(canFirstDocument());
			getAction("doc_prev") .setEnabled(canPrevDocument());
			getAction("doc_next") .setEnabled(canNextDocument());
			getAction("doc_last") .setEnabled(canLastDocument());

			// View Menu
			((CMBViewerAction) getAction("layout_tabbed")).setSelected(getViewerLayout() == 0);
			((CMBViewerAction) getAction("layout_split_horizontal")).setSelected(getViewerLayout() == 1);
			((CMBViewerAction) getAction("layout_split_vertical")).setSelected(getViewerLayout() == 2);
			((CMBViewerAction) getAction("layout_thumbnails_only")).setSelected(getViewerLayout() == 3);

		} catch (Exception e) 
		{
			ViewerLogger.logError(this, methodName, e);
		}
	}
	
	boolean isSelectedViewTemporary() 
	{
		return selectedViewTemporary;
	}

	/**
	 * The original templates are saved under UNFORMATTED_* on the first call. Later calls format
	 * from them, so the {0} placeholder survives. For example, "Undo {0}" with "Move" gives "Undo
	 * Move" each time. MessageFormat treats single quotes as quoting, so a literal quote in a
	 * template must be doubled.
	 */
	private void updateToolDescriptions(String actionName, String description) 
	{
		Action action = getAction(actionName);
		String unformattedName = (String) action.getValue("UNFORMATTED_NAME");
		if (unformattedName == null) 
		{
			unformattedName = (String) action.getValue(Action.NAME);
			action.putValue("UNFORMATTED_NAME", unformattedName);
		}
		String formattedName = MessageFormat.format(unformattedName, new String[] { description });
		action.putValue(Action.NAME, formattedName);

		String unformattedDescription = (String) action.getValue("UNFORMATTED_DESCRIPTION");
		if (unformattedDescription == null) 
		{
			unformattedDescription = (String) action.getValue(Action.SHORT_DESCRIPTION);
			action.putValue("UNFORMATTED_DESCRIPTION", unformattedDescription);
		}
		String formattedDescription = MessageFormat.format(unformattedDescription, new String[] { description });
		action.putValue(Action.SHORT_DESCRIPTION, formattedDescription);
	}

	/**
	 * Returns null when there is no selected viewer or it has no model.
	 */
	public CMBDocument getSelectedDocument() 
	{
		if (selectedViewer == null)
			return null;
		else if (selectedViewer.getDocModel() == null)
			return null;
		else
			return selectedViewer.getDocModel().getDocument();
	}
	
	public CMBAnnotationSet getSelectedAnnotationSet() 
	{
		if (selectedViewer == null)
			return null;
		else if (selectedViewer.getDocModel() == null)
			return null;
		else
			return selectedViewer.getDocModel().getAnnotationSet();
	}

	/**
	 * The document must be open in an active viewer; getViewer returns null otherwise.
	 */
	public CMBAnnotationSet getAnnotationSetForDocument(CMBDocument doc)
	{
		PSingleDocViewer viewer = getViewer(doc);
		return viewer.getDocModel().getAnnotationSet();
	}

	PSingleDocViewer getSelectedViewer() 
	{
		return selectedViewer;
	}

	/**
	 * Matches by reference, not equals(). The first match wins; null if none.
	 */
	PSingleDocViewer getViewer(CMBDocument doc)
	{
		for (int i = 0; i < activeViewers.size(); i++)
		{
			PSingleDocViewer doc_viewer = (PSingleDocViewer) activeViewers.get(i);
			if (doc_viewer.getDocModel().getDocument() == doc)
			{
				return doc_viewer;
			}
		}

		return null;
	}

	PFullSizeView getSelectedView() 
	{
		if (currentLayout == null) 
			return null;

		return currentLayout.getSelectedFullSizeView();
	}

	PFullSizeView getOtherView() 
	{
		if (currentLayout == null) 
			return null;

		return currentLayout.getOtherFullSizeView();
	}

	PThumbnailsView getSelectedThumbnailView() 
	{
		if (selectedViewer == null) 
			return null;

		return selectedViewer.getThumbnailsView();
	}

	PDocModel getSelectedModel() 
	{
		if (selectedViewer == null) 
			return null;

		return selectedViewer.getDocModel();
	}

	public void activateDocument(CMBDocument document) 
	{
		// Deactivates whichever annotation set is selected before the layout switches documents.
		// The set selected afterwards is activated at the end.
		if (this.getSelectedAnnotationSet() != null)
			this.getSelectedAnnotationSet().setActive(false);
		currentLayout.activateDocument(document);
		// A non-sticky tool does not carry over to another document; it reverts to the pointer
		// (0).
		if (this.getAnnotationServices() != null && !this.isAnnotationToolSticky() &&
			this.getSelectedAnnotationTool() != 0)
			this.setSelectedAnnotationTool(0);
		// Tool states are refreshed before the cursor is derived from the selected tool.
		updateToolStates();
		setCursorFromSelectedAnnotationTool();
		if (this.getSelectedAnnotationSet() != null)
			this.getSelectedAnnotationSet().setActive(true);
	}

	/**
	 * Throws UnsupportedOperationException when no document model is selected. Range checking is
	 * left to the model.
	 */
	public void setCurrentPageNumber (int pageNumber) throws ArrayIndexOutOfBoundsException, UnsupportedOperationException 
	{
		PDocModel docModel = getSelectedModel();
		if (docModel != null)
			docModel.setCurrentPageNumber(pageNumber);
		else
			throw new UnsupportedOperationException();
	}

	/**
	 * Does nothing when the document has no viewer or thumbnails are hidden. Build failures are
	 * printed, not rethrown.
	 */
	private void buildThumbnails(CMBDocument document) 
	{
		PThumbnailsView thumbView = null;
		PSingleDocViewer viewer = getViewer(document);
		if (viewer != null) 
		{
			thumbView = viewer.getThumbnailsView();
			if (thumbView != null && bShowThumbnails) 
			{
				try 
				{
					thumbView.buildThumbnails();
				} catch (Exception e) 
				{
					System.out.println(PViewerUtilities.getMessage("DocumentViewer.thumbnailsNotBuilt") + e);
				}
			}
		}
	}

	/** Attaches the thumbnail popup menu to the given thumbnail view. */
	void setupThumbnailPopupMenu(PThumbnailsView thumbnailView) 
	{
		thumbnailView.setPopupMenu(thumbPopupMenu, "thumbpopup");
	}

	void setupPageViewPopupMenus(PDocView pageView) 
	{
		pageView.setPopupMenu(pagePopupMenu, "pagepopup");
		pageView.setPopupMenu(doctabPopupMenu, "doctabpopup");
		pageView.setPopupMenu(selectAreaPopupMenu, "selectareapopup");
		// The annotation menu is attached through this viewer, not the page view.
		this.setAnnoPopupMenu(annoPopupMenu);
	}

	private void setDocumentEditable(boolean b) 
	{
		isEditable = b;
	}
	
	private boolean isDocumentEditable() 
	{
		return isEditable;
	}
	
	/**
	* Add a toolbar to the viewer.
	* @param toolbar the <code>JToolBar</code> to add.
	* @param name the toolbar name.
	* @param position the toolbar position. Valid options are NORTH, EAST, SOUTH, WEST
	*/
	public void addToolbar(JToolBar toolbar, String name, String position){
		// The toolbar is registered even when it ends up hidden, so getToolBar, removeToolbar and
		// the position and visibility setters can still find it. A null position throws later, on
		// equalsIgnoreCase.
		activeToolbars.put(name, toolbar);
		
		String propPosName = name + ".position";
		// reg this toolbar to viewer and store its position as a client property.
		putClientProperty(propPosName, position);
		
		// indicate we're listening for property changes
		addPropertyChangeListener(propPosName, propertyHandler);
		
		// set toolbar props into prefs if available
		if (systemPrefs != null && systemPrefsUpdateAccess)
		{
			// Prefs and system properties are only seeded when the key is absent, so a value the
			// user already stored wins over the one passed in.
			if (!keyExists(systemPrefs, propPosName))
				systemPrefs.put(propPosName, position);
		}
		
		if (!systemProperties.containsKey(propPosName))
		{
			PViewerUtilities.setStringProperty(propPosName, systemProperties, position);
		}
		
		String propShowName = name + ".show";
				
		// An existing ".show" client property wins over the config file, and the config value
		// defaults to "true". Only "true", in any case, counts as shown; any other text hides the
		// toolbar.
		if (getClientProperty(propShowName) == null)
		{
			String propValue = configProperties.getProperty(propShowName, "true");
			putClientProperty(propShowName, new Boolean(propValue));
		}
		
		// indicate we're listening for property changes
		addPropertyChangeListener(propShowName, propertyHandler);
		
		boolean tbShow = ((Boolean) getClientProperty(propShowName)).booleanValue();
		
		// set toolbar props into prefs if available
		if (systemPrefs != null && systemPrefsUpdateAccess)
		{
			if (!keyExists(systemPrefs, propShowName))
				systemPrefs.putBoolean(propShowName, tbShow);
		}
		
		if (!systemProperties.containsKey(propShowName))
		{
			PViewerUtilities.setBooleanProperty(propShowName, systemProperties, tbShow);
		}
		
		// A hidden toolbar stays registered but is never added to the panel.
		if (tbShow == false) {
			return;
		}
								
		try{
			// Any position other than NORTH, SOUTH or EAST, in any letter case, falls through to
			// WEST, so a misspelled value docks the toolbar on the west side.
			if(position.equalsIgnoreCase("NORTH")){
				toolbar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
				toolbar.setOrientation(JToolBar.HORIZONTAL);
				toolbarsPanel.add(toolbar, BorderLayout.NORTH);
			}else if(position.equalsIgnoreCase("SOUTH")){
				toolbar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
				toolbar.setOrientation(JToolBar.HORIZONTAL);
				toolbarsPanel.add(toolbar, BorderLayout.SOUTH);
			}else if(position.equalsIgnoreCase("EAST")){
				toolbar.setAlignmentY(JToolBar.TOP_ALIGNMENT);
				toolbar.setOrientation(JToolBar.VERTICAL);
				toolbarsPanel.add(toolbar, BorderLayout.EAST);
			}else{
				toolbar.setAlignmentY(JToolBar.TOP_ALIGNMENT);
				toolbar.setOrientation(JToolBar.VERTICAL);
				toolbarsPanel.add(toolbar, BorderLayout.WEST);
			}
			
		}catch(IllegalArgumentException ilae){
			toolbar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
			toolbarsPanel.add(toolbar, BorderLayout.NORTH);
		}
    }

	/**
	* Set the toolbar visible or invisible
	* @param tbName the toolbar name.
	* @param b the flag indicating if toolbar is visible
	*/
	private void setToolbarVisible(String tbName, boolean b) {
        
	    JToolBar tb = getToolBar(tbName);
		
		if (tb != null) {
			
			// addToolbar only puts the toolbar back into the panel when the ".show" client
			// property is already true. The cast requires every toolbar shown this way to be a
			// CMBViewerToolbar.
			if(b) {
				// need to first remove tb, setPosition, re-add tb
				// in order to get new config to take
				removeToolbar(tbName);
				addToolbar(tb,tbName,((CMBViewerToolbar) tb).getPosition());
				validate();
			} else {
				
				// check if this is a floatable toolbar and 
				// if it is, try to dock it
				if(((BasicToolBarUI)tb.getUI()).isFloating() ) {
					BasicToolBarUI ui = (BasicToolBarUI)tb.getUI();
					ui.setFloating(false, null);
				}
				
				if(tb.getParent() != null) {
					Container c = tb.getParent();
					c.remove(tb);
					c.validate();
				}
			}
			
			tb.setVisible(b);
		} 
	}
    
	boolean isToolbarVisible(String tbName) {
        
		String propertyName = tbName + ".show";
        Object propertyValue = getClientProperty(propertyName);
        // The ".show" client property must hold a Boolean. An unknown name with no property throws
        // on the null toolbar.
        if (propertyValue != null) {
        	return ((Boolean)propertyValue).booleanValue();
        } else {
            // fall back to the toolbar's own visibility
            JToolBar tb = getToolBar(tbName);
            return tb.isVisible();
        }        
    }
    
	private String getToolbarPosition(String tbName) 
	{	
		CMBViewerToolbar tb = (CMBViewerToolbar) getToolBar(tbName);
		
		return tb.getPosition();
	}

	private void setToolbarPosition(String tbName, String position) 
	{	
		CMBViewerToolbar tb = (CMBViewerToolbar) getToolBar(tbName);
		
		if(isToolbarVisible(tbName))
		{
			// check if this is a floatable toolbar and
			// if it is, try to dock it
			Method m_isFloating = null;
			Method m_setFloating = null;
			
			try
			{
				// look up the floating methods reflectively on the actual UI class
				m_isFloating = tb.getUI().getClass().getMethod("isFloating", null);
				boolean isFloating = ((Boolean)m_isFloating.invoke(tb.getUI(), null)).booleanValue();
				
				if(isFloating) 
				{						
					Class args[] = new Class[]{java.lang.Boolean.TYPE, java.awt.Point.class};
					m_setFloating = tb.getUI().getClass().getMethod("setFloating", args);
					m_setFloating.invoke(tb.getUI(), new Object[] { Boolean.FALSE, null });
				}
			}
			catch (SecurityException e) 
			{}
			catch (NoSuchMethodException e) 
			{}
			catch (IllegalArgumentException e) 
			{}
			catch (IllegalAccessException e) 
			{}
			catch (InvocationTargetException e) 
			{}
				
			// This compares against the stored position before tb.setPosition changes it. The
			// toolbar is only re-added when the side really changes, ignoring case.
			if(!getToolbarPosition(tbName).equalsIgnoreCase(position))
			{
				removeToolbar(tbName);
				addToolbar(tb, tbName, position);						
				validate();
			}
		}			

		// The position is stored even for hidden toolbars, so the next time the toolbar is shown
		// it opens on the new side.
		tb.setPosition(position);
   }
    
	/**
	* removes toolbar with given name.
	* @return the removed toolbar.
	*/
	public JToolBar removeToolbar(String name){
		JToolBar toolbar = (JToolBar)activeToolbars.remove(name);
		if(toolbar != null && toolbar.getParent() != null)
			toolbar.getParent().remove(toolbar);
		return toolbar;
	}
	
	/**
	* Get the toolbar with the given name.
	* @param name the toolbar name.
	* @return the <code>JToolBar</code> or null if not known.
	*/
	public JToolBar getToolBar(String name){
		return (JToolBar)activeToolbars.get(name);
	}
	
	/**
	* Get the name of the toolbar given.
	* @param toolbar the toolbar to find the name for.
	* @return the toolbar mame or null if not known.
	*/
	String getToolBarName(JToolBar toolbar){
		Enumeration e = activeToolbars.keys();
		boolean found = false;
		while(e.hasMoreElements() && !found){
			String key = (String) e.nextElement();
			JToolBar object= getToolBar(key);
			// Matches by equals; a null argument throws.
			if(toolbar.equals(object)){
				found = true;
				return key;
			}// if			
		}

		return null;
	}
	
	/**
	* Toggle visibility for all toolbars.
	* @param visible, boolean representing the the visible state of the toolbar.
	*/
	public void setAllToolbarsVisible(boolean visible){
		Enumeration e = activeToolbars.elements();
		while(e.hasMoreElements()){
			JToolBar toolbar = (JToolBar)e.nextElement();
			// This only flips component visibility. The ".show" client properties and panel
			// membership stay as they are, so isToolbarVisible can disagree afterwards.
			toolbar.setVisible(visible);
		}		
	}

	
	/**
	* return all toolbars.
	*/
	public JToolBar[] getAllToolbars(){
	    // The array follows Hashtable enumeration order, not the order the toolbars were added. It
	    // is never null: with no toolbars it is empty.
	    if(activeToolbars != null && !activeToolbars.isEmpty()) {

	        
        	int toolbarSize = activeToolbars.size();

        	JToolBar[] toolbarArray = new JToolBar[toolbarSize];
            
    		Enumeration e = activeToolbars.elements();
    		JToolBar toolbar = null;
    		int i = 0;
    		while(e.hasMoreElements()){
    			toolbar = (JToolBar)e.nextElement();
    			toolbarArray[i] = toolbar;
    			i++;
    		}
    
    		return toolbarArray;
        }
		else {
		    return new JToolBar[0];
		}
	}
    
    /**
    *	Initialize the toolbars.
    */
    private void setupToolbars(){
		
		CMBViewerToolbar toolbar = null;
        
        String toolbarName, displayName, tools;
        String position;
        StringTokenizer tok, toolstok;
        
        String methodName = "setUpToolbars";
        
        try{
            if (configProperties == null) {
				System.out.println(PViewerUtilities.getMessage("DocumentViewer.configPropertiesNotSet"));
                return;
            }
        	String toolbarNames = configProperties.getProperty("Toolbars");
        	
        	if (toolbarNames != null) {
        		// Toolbar names are not trimmed, so "a, b" looks up " b.position". Tool names
        		// below are trimmed.
        		tok = new StringTokenizer(toolbarNames, ",");
        		
        		while(tok.hasMoreTokens()){
        			toolbarName = tok.nextToken();
        			
        			position = configProperties.getProperty(toolbarName + ".position", "NORTH");
        			
        			//set the orientation
        			toolbar = new CMBViewerToolbar(this);
        			// set tb order
        			toolbar.setOrder(toolbarOrder++);
                    
            		displayName = configProperties.getProperty(toolbarName + ".displayName");
                    if(displayName != null)
            			toolbar.setName(displayName);
            			        
                	// This check is case sensitive, unlike addToolbar, which sets the orientation
                	// again anyway when the toolbar is added.
                	if(position.equals("NORTH") || position.equals("SOUTH")){
            			toolbar.setOrientation(JToolBar.HORIZONTAL);
            		}else{
            			toolbar.setOrientation(JToolBar.VERTICAL);
            		}
            						
            		toolbar.setPosition(position);
			
					// Set this so that screenreaders identify their toolbar names
					toolbar.getAccessibleContext().setAccessibleName(toolbarName);
				
            		tools = configProperties.getProperty(toolbarName + ".tools");
            		
            		if(tools != null){
            			toolstok = new StringTokenizer(tools, ",");
            			
            			while(toolstok.hasMoreTokens()){
            				String toolName = toolstok.nextToken().trim();
            				
            				if(toolName.equals("separator")){
            					toolbar.addSeparator();
            				}else{
								Action action = createAction(toolName);
            					String toolClassName = getConfigPropertyOrMessage(toolName+".class");
            					if(toolClassName != null && toolClassName.length() > 0){
									try {
										Class toolClass = Class.forName(toolClassName);
										// A tool class needs a public constructor taking this
										// viewer. A failure is logged and skips only this tool.
										Constructor toolConstructor = toolClass.getConstructor(new Class[] {CMBGenericDocViewer.class});
										
										Object[] initargs = { this };
										JComponent tool2 = (JComponent)toolConstructor.newInstance(initargs);
										
										String tooltip = getConfigPropertyOrMessage(toolName + ".tooltip");
				 						
										if(tooltip == null) {
				 							tooltip = "";
				 						}
				 					
				 						// try to see if there are parms on toolip, if not then just ignore
										try {
											// see if there are parms inside tooltip string ( {0} type entries )
											if(tooltip.indexOf("{0") >=0) {
												String formattedTooltip = MessageFormat.format(tooltip, new String[] {""});
												tooltip = formattedTooltip;
											}
					 					
											tool2.setToolTipText(tooltip);
                                    
											int count = tool2.getComponentCount();
                                    
											for(int i=0; i< count; i++) { 
												JComponent component = (JComponent) tool2.getComponent(i);
												component.setToolTipText(tooltip);
											}
										}
										catch(java.lang.Exception ep) {
											// ignore exception if cant find parms in toolip
										}
										
										if (tool2 instanceof PDropDownButton) {
											// need to put icons/cursors on individual button in drop down
											String toolTools = getConfigPropertyOrMessage(toolName + ".tools");
											StringTokenizer toolToolsTok = new StringTokenizer(toolTools, ",");
											ArrayList toolToolActions = new ArrayList();
											while (toolToolsTok.hasMoreTokens()){
												String toolToolName = toolToolsTok.nextToken().trim();
												Action toolToolAction = createAction(toolToolName);
												loadIconsAndCursors(toolToolName, toolToolAction, null /* AbstractButton */);
												toolToolActions.add(toolToolAction);
											}
											Action[] actions = new Action[toolToolActions.size()];
											toolToolActions.toArray(actions);
											((PDropDownButton)tool2).setTools(actions);
											//Shows the selected button's icon
											JButton selectedToolButton = ((PDropDownButton)tool2).getSelectedToolButton();
											// The selected tool's button goes onto the toolbar
											// before the drop-down component itself.
											toolbar.addActionComponent(selectedToolButton);
											
											toolbar.addActionComponent(action, tool2);
										}
										else {
											toolbar.addActionComponent(action, tool2);
										}								
									} 
									catch(Exception e) {
										ViewerLogger.logError(this, methodName, e);
									}
            					}else{
									String isToggle = getConfigPropertyOrMessage(toolName+".toggle");
									// A tool becomes a toggle only when the value is exactly
									// "true".
									if(isToggle != null && isToggle.equals("true")){
										JToggleButton toggle =  new JToggleButton(action);
										if(action instanceof CMBViewerAction){
											action.putValue("Toggle", new Boolean(true));
											((CMBViewerAction)action).addComponent(toggle);
										}
										toolbar.addActionComponent(toggle);
									}
									else
										toolbar.addActionComponent(action);
									
									action.addPropertyChangeListener(toolbar);
            					}
            				}									
            			}
						
           				addToolbar(toolbar, toolbarName, position );
            		}
                }
            }
            
            validate();
			
        }catch(Exception e){
        	// An error outside a single tool stops the remaining toolbars from being built. Icon
        	// loading below still runs for those already added.
        	ViewerLogger.logError(this, methodName, "Error in setupToolbars()", e);
        }
		
		// load icons and cursors for the buttons on every toolbar
		
		CMBViewerToolbar toolBar = null;
		Component[] toolButtons = null;
		Action toolAction = null;
		
		for(Enumeration e = activeToolbars.keys(); e.hasMoreElements();)
        {
			String toolBarName = (String)e.nextElement();
			// Every registered toolbar must be a CMBViewerToolbar at this point, including any
			// added from outside through addToolbar.
			toolBar = (CMBViewerToolbar)getToolBar(toolBarName);
			
			toolButtons = toolBar.getComponents();

			for(int toolIndex = 0; toolIndex < toolButtons.length; toolIndex++)
			{
				if(toolButtons[toolIndex] instanceof AbstractButton)
				{
					// Actions are looked up by the button's action command, so it has to match the
					// tool name used in the config.
					String toolName = ((AbstractButton)toolButtons[toolIndex]).getActionCommand();
					toolAction = toolBar.getAction(toolName);
					loadIconsAndCursors(toolName, toolAction, (AbstractButton)toolButtons[toolIndex]);
				}
			}
		}	
		updateToolStates();
	}
    
    private void loadIconsAndCursors(String name, Action action, AbstractButton button) 
    {	    
        URL normalIconUrl = null;
        AbstractButton toolButton = button;
        
        String normalIconStr = getConfigPropertyOrMessage(name + ".icon");
        ImageIcon normalIcon = getImageIcon(normalIconStr);
        
        if (normalIcon == null) { 
			String label = configProperties.getProperty(name + ".label"); 
			// A text label is used only when no icon loads and a button is given. Drop-down
			// entries pass a null button.
			if (label != null && button != null) { 
				button.setText( label ); 
			}
		}
        else {
            // icon name prefix up to the last underscore
            int underscore = normalIconStr.lastIndexOf('_');
            String iconPrefix = null;
            
            try {
                iconPrefix = underscore >= 0 ? normalIconStr.substring(0, underscore) : normalIconStr;
                
            }
            catch(Exception e) {
                System.out.println("Exception :" + e);
                return;
            }
            
            if(iconPrefix == null) {
                return;
            }
			
            if(action != null) {
                action.putValue(Action.SMALL_ICON, normalIcon);
            }
			
        }      
        
        String cursorStr = getConfigPropertyOrMessage(name + ".cursor");
        
		if (cursorStr != null) 
		{
			Point hotspot;
			String hotspotStr = getConfigPropertyOrMessage(name + ".hotspot");
					
			if (hotspotStr != null) 
			{
				// The hotspot must be "x,y". A missing value or non-numeric text throws out of
				// this method; without a hotspot entry the point defaults to (1, 1).
				StringTokenizer tokenizer = 
					new StringTokenizer(hotspotStr, ",");
				int x = new Integer(tokenizer.nextToken()).intValue();
				int y = new Integer(tokenizer.nextToken()).intValue();

				hotspot = new Point(x, y);
			} 
			else 
			{
				hotspot = new Point(1, 1);
			}
		
			// Cursors are cached by tool name only when annotation services exist; otherwise none
			// is stored.
			if ( getAnnotationServices() != null ) {
				Cursor cursor = 
				  getAnnotationServices().createCustomCursor(cursorStr, hotspot);
				cursorTable.put(name, cursor);		
			} 
			
		}    	
        
    }
    
    private void setupPopupMenus(){
		pagePopupMenu = new JPopupMenu();
		// Heavyweight popups, so the menus can show above heavyweight components instead of being
		// drawn under them.
		pagePopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(pagePopupMenu, "pagepopup");		
		
		selectAreaPopupMenu = new JPopupMenu();
		selectAreaPopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(selectAreaPopupMenu, "selectareapopup");		
		
		doctabPopupMenu = new JPopupMenu();
		doctabPopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(doctabPopupMenu, "doctabpopup");
        
		annoPopupMenu = new JPopupMenu();
		annoPopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(annoPopupMenu, "annotationpopup");
        
		thumbPopupMenu = new JPopupMenu();
		thumbPopupMenu.setLightWeightPopupEnabled(false);
		setupPopupMenu(thumbPopupMenu, "thumbpopup");
    }
    
    private boolean setupPopupMenu(JPopupMenu popupMenu, String popupMenuName){
    	
    	String subMenus;
        String items;
        String subitems;
        StringTokenizer tok;
		boolean bHasSubMenuItem = false;
		boolean bHasSubMenu = false;
		boolean bHasItem = false;
		JMenuItem mItemName;
		
		// RTL support
		// set default to Left to Right
		boolean ltr = PViewerUtilities.isLeftToRight();
		ComponentOrientation compOri = ComponentOrientation.LEFT_TO_RIGHT;
		
		if (!ltr)
		{
			compOri = ComponentOrientation.RIGHT_TO_LEFT;
		}
		
		try
		{
			if (configProperties == null)
			{
			System.out.println(PViewerUtilities.getMessage("DocumentViewer.configPropertiesNotSet"));
		return false;
			}

			popupMenu.setComponentOrientation(compOri);


			// handle sub menu
			subMenus = configProperties.getProperty(popupMenuName + ".submenus");
			if (subMenus != null)
			{
			tok = new StringTokenizer(subMenus, ",");
			while(tok.hasMoreTokens())
			{
			String subMenuName = tok.nextToken();
			JMenu popsubMenu = setupSubMenu(subMenuName);
							
			popupMenu.add(popsubMenu);
			bHasSubMenuItem = true;
			}
			// indicate contains sub menu items
			if (bHasSubMenuItem)
			{
			bHasSubMenu = true;
			}
			}

			// enumerate through items
			items = configProperties.getProperty(popupMenuName + ".items");

			// bHasItem becomes true as soon as an ".items" entry exists, even an empty one. Item
			// names are not trimmed.
			if(items != null){
			tok = new StringTokenizer(items, ",");

			while(tok.hasMoreTokens()){
			String itemName =tok.nextToken();

			if(itemName.equalsIgnoreCase("separator")){
			popupMenu.addSeparator();
			}else{
			// check for submenu
			subitems = configProperties.getProperty(itemName + ".items");
			// An item that has its own ".items" entry becomes a submenu instead of a menu item.
			if (subitems != null)
			{
			JMenu popsubMenu = setupSubMenu(itemName);

			popupMenu.add(popsubMenu);
		
						bHasSubMenuItem = true;
					}
					else 
					{ 
						// massage for RTL
						mItemName = popupMenu.add(getAction(itemName));	

						if (!ltr)
					{
						//reset the accelerator key for now for RTL ones
						mItemName.setAccelerator(null);
					}


						// mirror popup menu itself
						mItemName.setComponentOrientation(compOri);
	

					}				
			}
			}
			bHasItem = true;
			}


		} catch(Exception e) {
			// An error partway through leaves the menu partly filled. The return value still
			// reflects the flags set before the error.
			System.err.println("Error in setting up PopupMenu"+popupMenuName);
		}
		
		if (bHasSubMenu || bHasItem)
			return true;
		else
			return false;	
    }
    
    private JMenu setupSubMenu(String subMenuName)
    {
       	String subMenuDisplayName = getConfigPropertyOrMessage(subMenuName+".label");
		if(subMenuDisplayName == null) {
			// A missing label gives an unlabeled submenu, not a null title.
			subMenuDisplayName = "";
		}
		JMenu popsubMenu = new JMenu(subMenuDisplayName);
		
		// RTL support
		// set default to Left to Right
		boolean ltr = PViewerUtilities.isLeftToRight();
		ComponentOrientation compOri = ComponentOrientation.LEFT_TO_RIGHT;

		if (!ltr)
		{
			compOri = ComponentOrientation.RIGHT_TO_LEFT;
		}
		popsubMenu.setComponentOrientation(compOri);	
		
		String items = configProperties.getProperty(subMenuName + ".items");
		JMenuItem mItemName;
		
		if(items != null){
			StringTokenizer tokItem = new StringTokenizer(items, ",");
        	
			while(tokItem.hasMoreTokens()){
				String itemName = tokItem.nextToken();
            	
				if(itemName.equalsIgnoreCase("separator")){
					popsubMenu.addSeparator();
				}else{
					// Only one level of nesting: entries here are never checked for their own
					// ".items".
					mItemName = popsubMenu.add(getAction(itemName));

					if (!ltr)
					{
						//reset the accelerator key 
						mItemName.setAccelerator(null);
					}
					// mirror popup menu itself
					mItemName.setComponentOrientation(compOri);
					
				}
			}
		}
		return popsubMenu;
    }

   /**
    * Returns the cached action for name, or builds, caches and returns a new one from the keys
    * name.className, name.label, name.tooltip, name.key and name.toggle. Each missing key leaves
    * its feature unset, so a name with no keys at all still yields a plain CMBViewerAction with an
    * empty name and description.
    */
   public Action createAction(String name)
   {
      String methodName = "createAction";

      // Lookup the action in the hashtable. If the action requested is
      // in the hashtable, return it.
      //
      Action action = null;
      if (this.actions.containsKey(name) == true)
         return (Action)this.actions.get(name);

      // Look to see if there is a className for the requested action in
      // the properties panel.  If there is not, use the generic Action class.
      // If there is, then create an instance of that class and use it.  If
      // there are problems creating the specific action object, revert to
      // using the generic Action class.  This allows implementations to use
      // action classes other than the generic one, but also allows actions
      // to be requested and created which don't have corresponding classes
      // associated with them.
      //
      String actionClassName = getConfigPropertyOrMessage(name + ".className");
      if (actionClassName == null)
         action = new CMBViewerAction(this, name);
      else
      {
         try
         {
            Class actionClass = getClass().getClassLoader().loadClass(actionClassName);
            // A custom action class must declare a public constructor taking (CMBGenericDocViewer,
            // String), because getConstructor finds only public constructors.
            Constructor actionClassConstructor = actionClass.getConstructor(CMBGenericDocViewer.class, String.class);
            action = (Action)actionClassConstructor.newInstance(this, name);
         }
         catch (Exception e)
         {
            // Any failure is logged and falls back to the generic action, so the caller still gets
            // a usable action. This includes an unknown class, a missing constructor, or a class
            // that is not an Action.
            ViewerLogger.logError(this, methodName, e);
            action = new CMBViewerAction(this, name);
         }
      }

      // Get the name of the specified action from the properties panel and use
      // it as the value for the UNFORMATTED_NAME property of the action.  If
      // the name read from the properties panel contains the format token
      // "{0", use MessageFormat.format to update the "Name" property with the
      // value of UNFORMATTED_NAME that has the empty string ("") substituted
      // for the "{0" token.  Otherwise, set the "Name" property of the action
      // to the same value that was set for its UNFORMATTED_NAME property.
      //
      String label = this.getConfigPropertyOrMessage(name + ".label");
      if (label == null)
         label = "";
      try
      {
         action.putValue("UNFORMATTED_NAME", label);
         // The raw label is kept so it can be formatted again later. For the display name every
         // {0} becomes empty, e.g. "Page {0}" shows as "Page ". A label that MessageFormat cannot
         // parse leaves the name unset.
         if (label.indexOf("{0") >= 0)
         {
            String formattedName = MessageFormat.format(label, new String[] {""});
            action.putValue(Action.NAME, formattedName);
         }
         else
            action.putValue(Action.NAME, label);
      }
      catch (Exception ignored) {}

      // Get the tooltip of the specified action from the properties panel and
      // use it as the value for the UNFORMATTED_DESCRIPTION property of the
      // action.  If the description read from the properties panel contains
      // the format token "{0", use MessageFormat.format to update the
      // SHORT_DESCRIPTION property with the value of UNFORMATTED_DESCRIPTION
      // that has the empty string ("") substituted for the "{0" token.
      // Otherwise, set the SHORT_DESCRIPTION property of the action to the
      // same value that was set for its UNFORMATTED_DESCRIPTION property.
      //
      String tooltip = this.getConfigPropertyOrMessage(name + ".tooltip");
      if (tooltip == null)
         tooltip = "";
      try
      {
         action.putValue("UNFORMATTED_DESCRIPTION", tooltip);
         if (tooltip.indexOf("{0") >= 0)
         {
            String formattedTooltip = MessageFormat.format(tooltip, new String[] {""});
            action.putValue(Action.SHORT_DESCRIPTION, formattedTooltip);
         }
         else
            action.putValue(Action.SHORT_DESCRIPTION, tooltip);
      }
      catch (Exception ignored) {}

      // Find the key to be used as an accelerator for the specified action.
      // If one can not be found in the properties panel, then the action
      // will not be accelerated.
      //
      String keyStr = this.getConfigPropertyOrMessage(name + ".key");
      if (keyStr != null)
      {
         try
         {
            // The text uses the KeyStroke string syntax, for example "ctrl O"; text that cannot be
            // parsed yields null.
            KeyStroke ks = KeyStroke.getKeyStroke(keyStr);
            action.putValue(Action.ACCELERATOR_KEY, ks);
            // Registering under both conditions makes the accelerator fire whether focus is inside
            // this panel or elsewhere in the same window.
            registerKeyboardAction(action, ks, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            registerKeyboardAction(action, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
         }
         catch (Exception ignored) {}
      }
      // Find out if the action is a "toggle" type of action or not.  If there
      // is no "toggle" key in the messages file for this action, it is not.
      //
      String isToggle = this.getConfigPropertyOrMessage(name + ".toggle");
      if (isToggle != null)
      {
         // Only the exact lowercase text "true" marks a toggle action; any other value is treated
         // like a missing key.
         if (isToggle.equals("true") == true)
         {
            action.putValue("toggle", new Boolean(true));
         }
      }

      // Add the newly created action to the hashtable and return the action to
      // the caller.
      //
      this.actions.put(name, action);
      return action;
   }

   /**
    * Looks the key up in configProperties first, then in the message catalogue. A result equal to
    * the key itself is treated as not found and returned as null. For example, "zoomIn.key"
    * resolving to "zoomIn.key" means no accelerator.
    */
   String getConfigPropertyOrMessage(String key)
   {
      String name = this.configProperties.getProperty(key);
      if (name == null) {
        name = PViewerUtilities.getMessage(key);
    }
      if (name.equals(key))
         name = null;
      return name;
   }

   /**
    * Loads an image resource as an icon. It tries name as a full class-loader resource path, then
    * the same name under com/ibm/mm/viewer/images/. Returns null for a null name or a resource
    * that is not found. A read failure is reported on System.err and also returns null.
    */
   ImageIcon getImageIcon(String name)
   {
      URL           img_url = null;
      URLConnection img_conn;
      InputStream   img_is;
      int           imgSize;
      byte[]        img_data;
      ImageIcon     img_icon = null;

      if (name == null) {
        return null;
    }

      img_url = getClass().getClassLoader().getResource(name);
      if (img_url == null) {
        img_url = getClass().getClassLoader().getResource("com/ibm/mm/viewer/images/" + name);
    }
      if (img_url == null) {
        return null;
    }

      try
      {
         img_conn = img_url.openConnection();
         img_conn.setUseCaches(true);

         img_is   = img_conn.getInputStream();
         // The buffer is sized from available() and filled in a loop, because one read may return
         // fewer bytes than requested.
         imgSize  = img_is.available();
         img_data = new byte[imgSize];

         for (int offRead = 0; offRead < imgSize; )
         {
            offRead += img_is.read(img_data, offRead, imgSize-offRead);
         }
         img_is.close();
         img_icon = new ImageIcon(img_data);
      }
      catch (IOException ignore)
      {
         System.err.println("Creating image icon for " +
                             img_url.toString() + " failed.");
         return null;
      }
      if (img_icon == null) {
        return null;
    }
      return img_icon;
   }

   /**
    * Creates the action on first request; later calls with the same name return the same cached
    * instance.
    */
   public Action getAction(String name)
   {
      Action act = null;
      act = (Action)this.actions.get(name);
      if (act == null)
         act = createAction(name);
      return act;
   }

   /**
    * Returns the cached actions in the hashtable's enumeration order, which is not creation order.
    * Never returns null; gives an empty array when no action exists yet.
    */
   public Action [] getAllActions()
   {
      if ((this.actions != null) && (this.actions.isEmpty() != true))
      {
         int actionSize = this.actions.size();
         Action actionArray [] = new Action[actionSize];
         Enumeration e = this.actions.elements();

         Action action = null;
         int i = 0;
         while (e.hasMoreElements() == true)
         {
            action = (Action)e.nextElement();
            actionArray[i] = action;
            i++;
         }
         return actionArray;
      }
      else
         return new Action [0];
   }

   public boolean canScale()
   {
      PFullSizeView view = getSelectedView();

      if (view != null)
         return view.canScale();
      else
         return false;
   }

   public boolean canFitHeight()
   {
      boolean value = false;
      PFullSizeView view = getSelectedView();

      if (view != null)
         value = view.canFitHeight();

      return value;
   }

   /**
    * With scrolling locked, the other view is fitted first, between setSelectedViewTemporary(true)
    * and (false), so both views stay in step. That view is cast to PFullSizePageView. Fit codes
    * used: 2 height, 1 width, 3 window, 4 actual size.
    */
   public void fitHeight() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView)getOtherView()).setViewFit(2);
            ((PFullSizePageView)getOtherView()).refit();
            ((PFullSizePageView)getOtherView()).display();
            setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.fitHeight();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canFitWidth()
   {
      boolean value = false;
      PFullSizeView view = getSelectedView();

      if (view != null)
         value = view.canFitWidth();

      return value;
   }

   /**
    * Same locked-scrolling sequence as fitHeight, with fit code 1.
    */
   public void fitWidth() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView)getOtherView()).setViewFit(1);
            ((PFullSizePageView)getOtherView()).refit();
            ((PFullSizePageView)getOtherView()).display();
            setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.fitWidth();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canFitInWindow()
   {
      boolean value = false;
      PFullSizeView view = getSelectedView();

      if (view != null)
         value = view.canFitInWindow();

      return value;
   }

   /**
    * Same locked-scrolling sequence as fitHeight, with fit code 3.
    */
   public void fitInWindow() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView)getOtherView()).setViewFit(3);
            ((PFullSizePageView)getOtherView()).refit();
            ((PFullSizePageView)getOtherView()).display();
            setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.fitInWindow();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canFitActualSize()
   {
      boolean value = false;
      PFullSizeView view = getSelectedView();

      if (view != null)
         value = view.canFitActualSize();

      return value;
   }

   /**
    * Same locked-scrolling sequence as fitHeight, with fit code 4.
    */
   public void fitActualSize() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView)getOtherView()).setViewFit(4);
            ((PFullSizePageView)getOtherView()).refit();
            ((PFullSizePageView)getOtherView()).display();
            setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.fitActualSize();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canZoomIn()
   {
      PFullSizeView view = getSelectedView();

      if (view != null)
         return view.canZoomIn();
      else
         return false;
   }

   /**
    * With scrolling locked, the other view is zoomed through zoomInOtherView and then refitted and
    * redrawn before the selected view zooms.
    */
   public void zoomIn() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
          setSelectedViewTemporary(true);
          ((PFullSizePageView)getOtherView()).zoomInOtherView();
          ((PFullSizePageView)getOtherView()).refit();
          ((PFullSizePageView)getOtherView()).display();
          setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.zoomIn();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canZoomOut()
   {
      PFullSizeView view = getSelectedView();

      if (view != null)
         return view.canZoomOut();
      else
         return false;
   }

   /**
    * Mirror of zoomIn, using zoomOutOtherView for the other view.
    */
   public void zoomOut() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
          setSelectedViewTemporary(true);
          ((PFullSizePageView)getOtherView()).zoomOutOtherView();
          ((PFullSizePageView)getOtherView()).refit();
          ((PFullSizePageView)getOtherView()).display();
          setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.zoomOut();
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Accepts 0.0 through 1.0 inclusive. The range is checked before the model, so a bad value
    * throws IllegalArgumentException even when no model is selected.
    */
   public void setZoomFactor(double newZoomFactor) throws IllegalArgumentException, UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();

      if ((newZoomFactor < 0.0) || (newZoomFactor > 1.0))
         throw new IllegalArgumentException();

      if (model != null)
      {
         model.setZoomFactor(newZoomFactor);
      }
      else
         throw new UnsupportedOperationException();
   }

   public double getZoomFactor() throws UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();
      if (model != null)
         return model.getZoomFactor();
      else
         throw new UnsupportedOperationException();
   }

    /**
     * Assumes a selected view exists and sits two levels inside a JScrollPane. Focus returns to
     * the view whether the dialog is confirmed or cancelled.
     */
    void zoom()
    {
        PFullSizeView view = getSelectedView();

        // The view's grandparent is the enclosing JScrollPane, whose scroll bar
        // sizes are passed along with the visible size of the view.
        int viewHt      = (int)(view.getVisibleRect().getHeight());
        int viewWd      = (int)(view.getVisibleRect().getWidth());

        JScrollPane scrollPane = (JScrollPane)(view.getParent().getParent());

        zoomCustom(view, new Dimension(viewWd, viewHt), this,
                   scrollPane.getVerticalScrollBar().getPreferredSize().width,
                   scrollPane.getHorizontalScrollBar().getPreferredSize().height);

        getSelectedView().requestFocus();
    }

    // Keep track of the most recently selected zoom factor
    private String currentZoomOption = PViewerUtilities.getMessage("DocumentViewer.ZoomCustomInitialValue");

    /*
    ** Brings up a dialog box showing the zoom options available.
    */
    private void zoomCustom(PFullSizeView view, Dimension viewDim, CMBGenericDocViewer viewer, int vScrollBarWidth,
                            int hScrollBarHeight)
    {
        // Get the list of options to display in the zoom dialog box and construct
        // an array of options to pass to the POptionPane.showInputDialog call.
        // We shouldn't allow the user to select a zoom factor that is larger than
        // the maximum scale allowed for this page.
        String options = PViewerUtilities.getMessage("DocumentViewer.ZoomCustomOptions");
        // The option list is a comma-separated message; each entry is either a percentage or the
        // text of a fit command.
        StringTokenizer tok = new StringTokenizer(options, ",");
        tok.countTokens();
        ArrayList optionsList = new ArrayList();

        while(tok.hasMoreTokens())
        {
            String option = tok.nextToken();
            if (option.endsWith(PViewerUtilities.getMessage("DocumentViewer.ZoomPercentageSymbol")))
            {
                // Strips the last character as the percentage symbol, so the symbol must be a
                // single character. "150%" gives 1.5. A number Integer cannot parse throws
                // NumberFormatException.
                String numberString = option.substring(0, option.length() - 1);
                double scaleValueOfOption = (double)(new Integer(numberString.trim()).intValue())/100.0;

                // Check if this is a PPageModel
                if (getSelectedModel() instanceof PPageModel)
                {
                    PPageModel model = (PPageModel) getSelectedModel();
                    CMBPage page = model.getPage(model.getCurrentPageNumber());

                    // Check to see if the max scale gives permission for the display.
                    if (page.getMaxScale() >= scaleValueOfOption)
                    {
                        optionsList.add(option);
                    }
                }
                else
                {
                    optionsList.add(option);
                }
            }
            else
            {
                // not a scale percentage option
                optionsList.add(option);
            }
        }

        // Preselects the last chosen option, which starts as the ZoomCustomInitialValue message.
        Object choice = POptionPane.showInputDialog(
            viewer,
            PViewerUtilities.getMessage("DocumentViewer.ZoomCustomMessage"),
            PViewerUtilities.getMessage("DocumentViewer.ZoomCustomTitle"),
            optionsList.toArray(),
            currentZoomOption);

        // If the user hits the cancel button, a null value is returned
        if (choice == null)
            return;

        String option = (String)choice;
        // Record the currently selected option for reuse next time.
        currentZoomOption = option;

        // The choice is matched against the same localized messages that built the list. Text
        // matching none of them is only remembered and changes nothing.
        if (option.endsWith(PViewerUtilities.getMessage("DocumentViewer.ZoomPercentageSymbol")))
        {
            String numberString = option.substring(0, option.length() - 1);
            int newscalePercent = new Integer(numberString.trim());
            // "75%" becomes setScale(0.75), so the locked other view follows as well.
            setScale((double)newscalePercent/100.0);
        }
        else if (option.equals(PViewerUtilities.getMessage("DocumentViewer.FitHeight")))
        {
            fitHeight();
        }
        else if (option.equals(PViewerUtilities.getMessage("DocumentViewer.FitWidth")))
        {
            fitWidth();
        }
        else if (option.equals(PViewerUtilities.getMessage("DocumentViewer.FitInWindow")))
        {
            fitInWindow();
        }
        else if (option.equals(PViewerUtilities.getMessage("DocumentViewer.ActualSize")))
        {
            fitActualSize();
        }
    }

   public int getRotation() throws UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();

      if (model != null)
         return model.getRotation();
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Printing blocks rotation only when page manipulation is enabled; otherwise the model alone
    * decides.
    */
   public boolean canRotate()
   {
      PDocModel model = getSelectedModel();

      if (model != null)
      {
    	  // If print is currently running, we should disable the rotation
    	  if (!isPageManipulationEnabled())
    		  return model.canRotate();
    	  else
    		  return model.canRotate() && !(isDocumentPrinting(getSelectedModel().getDocument()));
      }
      else
         return false;
   }

   /**
    * The rotation code is validated before the model, so an invalid code throws
    * IllegalArgumentException even with no model. Only page models rotate, after which every
    * thumbnail is refreshed.
    */
   public void setRotation(int newRotation)
      throws IllegalArgumentException, UnsupportedOperationException
   {
      if (isRotationValid(newRotation) != true)
         throw new IllegalArgumentException();

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         ((PPageModel)model).setRotation(newRotation);
         updateThumbnailImages();
      }
      else
         throw new UnsupportedOperationException();
   }

   public int getPageRotation(int pageNumber)
      throws ArrayIndexOutOfBoundsException, UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         if (((PPageModel)model).isPageValid(pageNumber) == true)
            return ((PPageModel)model).getPageRotation(pageNumber);
         else
            throw new ArrayIndexOutOfBoundsException();
      }
      else
         throw new UnsupportedOperationException();
   }

   public void setPageRotation(int newRotation, int pageNumber)
      throws IllegalArgumentException, UnsupportedOperationException, ArrayIndexOutOfBoundsException
   {
      if (isRotationValid(newRotation) != true)
         throw new IllegalArgumentException();

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         if (((PPageModel)model).isPageValid(pageNumber) == true)
         {
            ((PPageModel)model).setPageRotation(newRotation, pageNumber);
            // Start and end positions are equal, so only the rotated page's thumbnail is
            // refreshed.
            updateThumbnailImages(((PPageModel)model).getPagePosition(pageNumber), ((PPageModel)model).getPagePosition(pageNumber));
         }
         else
            throw new ArrayIndexOutOfBoundsException();
      }
      else
         throw new UnsupportedOperationException();
   }

   public void rotatePages(int newRotation, int startPage, int endPage)
      throws IllegalArgumentException, UnsupportedOperationException, ArrayIndexOutOfBoundsException
   {
      if (isRotationValid(newRotation) != true)
         throw new IllegalArgumentException();

      PDocModel model = getSelectedModel();
      getSelectedView();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         if (((PPageModel)model).isPageRangeValid(startPage, endPage) == true)
         {
            // Sized from the range, but the special range 0..0 replaces it with the selected page
            // numbers.
            int [] pages = new int [(endPage-startPage) + 1];

            // A range of 0..0 means the currently selected pages
            if ((startPage == 0) && (endPage == 0))
            {
               pages = getSelectedPageNumbers();
            }
            else
            {
               // startPage 3, endPage 5 gives {3, 4, 5}.
               for (int i=0; i < ((endPage-startPage)+1); i++)
               {
                  pages[i] = startPage + i;
               }
            }
            // The rotation is handed to a PRotatePagesTask on the model's task manager instead of
            // being applied here directly.
            new PRotatePagesTask(model.getTaskManager(), this, pages, newRotation);
         }
         else
            throw new ArrayIndexOutOfBoundsException();
      }
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Only the codes 0, 1, 2 and 3 are accepted; every rotation setter checks this before touching
    * the model.
    */
   boolean isRotationValid(int newRotation)
   {
      boolean value = false;
      switch (newRotation)
      {
         case ROTATE_0:
         case ROTATE_90:
         case ROTATE_180:
         case ROTATE_270:
            value = true;
            break;
     default:
       value = false;
      }
      return value;
   }

   /**
    * Only page views have an image size; any other view, or none, throws
    * UnsupportedOperationException.
    */
   public Dimension getImageSize()
   {
      PFullSizeView view = getSelectedView();
      Dimension imageSize = new Dimension();

      if (view != null && view instanceof PFullSizePageView)
      {
         imageSize.height = ((PFullSizePageView)view).getImageHeight();
         imageSize.width = ((PFullSizePageView)view).getImageWidth();
         return imageSize;
      }
      else
         throw new UnsupportedOperationException();
   }

   public double getScale()
   {
      PDocModel model = getSelectedModel();
      if (model != null)
         return model.getScale();
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Any positive scale is accepted, with no upper limit, unlike setZoomFactor's 0.0 to 1.0. With
    * scrolling locked, the other view is scaled first.
    */
   public void setScale(double newScale)
      throws IllegalArgumentException, UnsupportedOperationException
   {
      if (newScale <= 0.0)
         throw new IllegalArgumentException();

      if (isScrollingLocked()) {
          setSelectedViewTemporary(true);
          ((PFullSizePageView)getOtherView()).setViewScale(newScale);
          ((PFullSizePageView)getOtherView()).refit();
          ((PFullSizePageView)getOtherView()).display();
          setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.setScale(newScale);
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Accepts 0 through 200 inclusive and applies to the current page only. The error message
    * carries the rejected value.
    */
   public void setBrightness(int brightness)
      throws IllegalArgumentException
   {
      if ((brightness < 0) ||
          (brightness > 200))
      {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.balanceInvalidValue", new Object[]{ new Integer (brightness) }));
      }

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         ((PPageModel)model).setBrightness(brightness, getCurrentPageNumber());
         // Only the current page's thumbnail is refreshed, located by its position.
         updateThumbnailImages(((PPageModel)model).getPagePosition(getCurrentPageNumber()), ((PPageModel)model).getPagePosition(getCurrentPageNumber()));

      }
      else
         throw new UnsupportedOperationException();
   }

   public int getBrightness()
   {
      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         return ((PPageModel)model).getBrightness(getCurrentPageNumber());
      }
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Same range, message and single-page scope as setBrightness.
    */
   public void setContrast(int contrast)
      throws IllegalArgumentException
   {
      if ((contrast < 0) ||
          (contrast > 200))
      {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.balanceInvalidValue", new Object[]{ new Integer (contrast) }));
      }

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         ((PPageModel)model).setContrast(contrast, getCurrentPageNumber());
         updateThumbnailImages(((PPageModel)model).getPagePosition(getCurrentPageNumber()), ((PPageModel)model).getPagePosition(getCurrentPageNumber()));
      }
      else
         throw new UnsupportedOperationException();
   }

   public int getContrast()
   {
      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         return ((PPageModel)model).getContrast(getCurrentPageNumber());
      }
      else
         throw new UnsupportedOperationException();
   }

   public boolean canBalance()
   {
      PDocModel model = getSelectedModel();
      boolean value = false;

      // Balance is offered only for a page model with a current page number above zero.
      if (model == null)
         value = false;
      else if (getCurrentPageNumber() <= 0)
         value = false;
      else
      {
         if (model instanceof PPageModel == true)
         {
            value = ((PPageModel)model).canBalance();
         }
         else
            value = false;
      }
      return value;
   }

   /**
    * Both values must be 0 through 200 inclusive and are checked before the model, brightness
    * first. When both are out of range, the message names the brightness.
    */
   public void setBalance(int brightness, int contrast)
      throws IllegalArgumentException
   {
      if ((brightness < 0) ||
          (brightness > 200))
      {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.balanceInvalidValue", new Object[]{ new Integer (brightness) }));
      }

      if ((contrast < 0) ||
          (contrast > 200))
      {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.balanceInvalidValue", new Object[]{ new Integer (contrast) }));
      }

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         ((PPageModel)model).setBalance(brightness, contrast, getCurrentPageNumber());
         updateThumbnailImages(((PPageModel)model).getPagePosition(getCurrentPageNumber()), ((PPageModel)model).getPagePosition(getCurrentPageNumber()));

      }
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Only page models report a view rectangle.
    */
   public Rectangle getCurrentViewRectangle() throws UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         return ((PPageModel)model).getCurrentViewRectangle();
      }
      else
         throw new UnsupportedOperationException();
   }

   /**
    * With scrolling locked, the other full-size view is moved first and only then the selected
    * one. The other view is skipped when neither of its scroll bars is visible. Both views must
    * sit two containers below a JScrollPane, or the casts fail.
    */
   public void moveCurrentViewRectangle(int x, int y) throws IllegalArgumentException, UnsupportedOperationException
   {
		if (isScrollingLocked())
		{
			JScrollPane scrollPane = (JScrollPane)getOtherView().getParent().getParent();
			boolean hScroll = scrollPane.getHorizontalScrollBar().isVisible();
			boolean vScroll = scrollPane.getVerticalScrollBar().isVisible();
			if (hScroll || vScroll)
			{
				// The temporary-selection flag is set only around the calls on the other view and
				// is cleared again before the selected view is handled.
				setSelectedViewTemporary(true);
				((PFullSizePageView)getOtherView()).setViewRectangleLocation(x, y);
				((PFullSizePageView)getOtherView()).refit();
				((PFullSizePageView)getOtherView()).display();
				setSelectedViewTemporary(false);
			}
		}

		// Only a PFullSizePageView can be moved. Any other view, or no selected view, ends in
		// UnsupportedOperationException.
		PDocView view = getSelectedView();
		if (view != null && (view instanceof PFullSizePageView))
		{
			int imageH = ((PFullSizePageView)view).getImageHeight();
			int imageW = ((PFullSizePageView)view).getImageWidth();

			if ( x < 0 || x > imageW || y < 0 || y > imageH)
				throw new IllegalArgumentException();

			JScrollPane scrollPane = (JScrollPane)view.getParent().getParent();
			boolean hScroll = scrollPane.getHorizontalScrollBar().isVisible();
			boolean vScroll = scrollPane.getVerticalScrollBar().isVisible();
			// When no scroll bar is visible, there is nothing to move, so the call is refused
			// rather than ignored.
			if (!hScroll && !vScroll)
				throw new UnsupportedOperationException();

			((PFullSizePageView) view).moveCurrentViewRect(x, y);
		}
		else
			throw new UnsupportedOperationException();
   }

   public void setTabPlacement(int position)
   {
		// The placement is stored before it is forwarded, so the stored value is kept even if
		// currentLayout is null and the call then throws.
		tabPosition = position;
		currentLayout.setTabPlacement(position);
   }

	/**
	* This method is invoked when you want to specify the position of the thumbnails.
	*
	* @param position The position of the thumbnails (&quot;North&quot;, &quot;South&quot;,
	*		&quot;East&quot; or &quot;West&quot;).
	*
	*/
	public void setThumbnailsPosition(String position)
	{
		// The check ignores case, but the string is stored as given. A null position throws
		// NullPointerException here.
		if (!(position.equalsIgnoreCase("North") ||
			  position.equalsIgnoreCase("South") ||
			  position.equalsIgnoreCase("East") ||
			  position.equalsIgnoreCase("West")))
		{
			throw new IllegalArgumentException(position);
		}
		// This only stores the client property. Neither the layout nor thumbnailsPosition is
		// changed here.
		putClientProperty("Thumbnailbar.position", position);
	}

	/**
	 * Applies the thumbnail position requested by
	 * &lt;a href="#setThumbnailsPosition"&gt;setThumbnailsPosition&lt;/a&gt;
	 *
	 */
	private void _setThumbnailsPosition(String position)
	{
		// Only go anywhere if the position changes
		if (thumbnailsPosition.equalsIgnoreCase(position))
			return;
		// Positions that differ only in case count as unchanged, so the layout is not rebuilt for
		// them.
		thumbnailsPosition = position;
		currentLayout.setThumbnailsPosition(thumbnailsPosition);
	}

	/**
	* Returns the active PSingleDocViewers
	*
	* @return PSingleDocViewer[] the PSingleDocViewer array
	*/
	PSingleDocViewer[] getViewers()
	{
		// Returns a snapshot array, so later changes to activeViewers do not show up in it.
		PSingleDocViewer[] viewersArray = new PSingleDocViewer[activeViewers.size()];
		activeViewers.copyInto(viewersArray);
		return viewersArray;
	}

	/**
	* This method is invoked to get the number of active document
	* viewers (PSingleDocViewer) in the generic document viewer.
	*
	* @return int the number of viewers in the activeViewer array
	*/
	int getViewerCount()
	{
		return activeViewers.size();
	}

	/**
	* Returns the viewer for a given index.
	*
	* @param index The index in the activeViewers array
	* @return PSingleDocViewer The viewer
	*/
	PSingleDocViewer getViewer(int index)
	{
		return (PSingleDocViewer) activeViewers.get(index);
	}

	/**
	* This method is invoked to get the index of the given PSingleDocViewer in the viewers array.
	* @param viewer The viewer object for that the index is needed
	* @return int the index of the PSingleDocViewers or -1 if the viewer is not in the array
	*/
	int getViewerIndex(PSingleDocViewer viewer)
	{
		for (int i=0; i<activeViewers.size(); ++i)
		{
			// Viewers are matched by identity, not by equals().
			if (activeViewers.get(i) == viewer)
				return i;
		}
		return -1;
	}

	/**
	* Sets the selected viewer. It is used by the layouts to set the selected viewer.
	*
	* @param viewer the new selected viewer
	*/
	void setSelectedViewer(PSingleDocViewer viewer)
	{
		selectedViewer = viewer;
	}

	/**
	* The method determines whether to show the lockScrolling
	* menu item as enabled or not.
	*
	* @return boolean true if enabled, false if disabled
	*/
	public boolean canLockScrolling()
	{
		if (currentLayout == null)
			return false;
		if (this.getSelectedModel() == null)
			return false;
		// Locking is offered only for layouts 1 and 2, and only once a layout and a selected model
		// exist.
		if (this.getViewerLayout() != 1)
		{
			if (this.getViewerLayout() != 2)
				return false;
		}
		return true;
	}

	/**
	 * This method is called to determine whether the full size views
	 * are scrolling in sync (lock scrolling) or scrolling independently.
	 *
	 * @return a boolean true if the view is scrolling synchronized, false otherwise
	 */
	public boolean isScrollingLocked()
	{
		return scrollingLocked;
	}

	/**
	 * This toggles the lock and does nothing while canLockScrolling() is false.
	 */
	public void lockScrolling()
	{
		if (!canLockScrolling()) return;
		if (isScrollingLocked())
		  _unlockScrolling();
		else
		  _lockScrolling();
	}


	private void _unlockScrolling()
	{
		this.scrollingLocked = false;
		if (currentLayout instanceof PSplitViewerLayout)
			((PSplitViewerLayout)currentLayout).setBorder(BorderFactory.createEmptyBorder());
	}

	private void _lockScrolling()
	{
		this.scrollingLocked = true;
		if (currentLayout instanceof PSplitViewerLayout)
		{
			((PSplitViewerLayout)currentLayout).setBorder(BorderFactory.createLineBorder(SystemColor.windowBorder, 3));
		}
		fitInWindow();
	}

	/**
	* This method is invoked when you want to find out the position of
	* the thumbnails.
	*/
	public String getThumbnailsPosition()
	{
		return thumbnailsPosition;
	}

	/**
	* This method is called to retrieve the JPanel
	* containing the thumbnails of the current layout.
	*
	* return JPanel
	*/
	public JPanel getThumbnailsPanel()
	{
		return currentLayout.getThumbnailsPanel();
	}

	/**
	* This method is invoked when you want to flip the thumbnails on and off.
	*/
	public void showThumbnails(boolean bShowThumbnails)
	{
		putClientProperty("Thumbnailbar.show", bShowThumbnails);
	}

	private void _showThumbnails(boolean b)
	{
		// The dock check must run before bShowThumbnails changes, because canDockThumbnails()
		// returns false once thumbnails are not showing. Hiding floating thumbnails therefore asks
		// for docking first.
		if (!b)
		{
			if (canDockThumbnails())
				if (!areThumbnailsDocked())
					dockThumbnails(true);
		}
		bShowThumbnails = b;
		currentLayout.showThumbnails(b);
	}

	/**
	* This method is invoked to toggle whether or not the thumbnails are displayed.
	*/
	public void showThumbnails()
	{
		this.showThumbnails(!bShowThumbnails);
	}

	/**
	* This method is invoked to find out whether the thumbnails are displayed or not.
	*/
	public boolean areThumbnailsShowing()
	{
		return bShowThumbnails;
	}

	public boolean areThumbnailsDocked()
	{
		return thumbnailsDocked;
	}

	public void dockThumbnails(boolean b)
	{
		// Only the client property is set. Putting the same value that is already stored fires no
		// property change.
		putClientProperty("Thumbnails.dock", b);
	}

	private void _dockThumbnails(boolean b)
	{
		// The flag is updated before the panel moves, so _setThumbsViewOrientation already sees
		// the new state.
		thumbnailsDocked = b;
		if (b)
			_dockThumbnails();
		else
			_undockThumbnails();
	}

	public void dockThumbnails()
	{
		dockThumbnails(!areThumbnailsDocked());
	}

	/**
	 * This method enables or disables the Dock/Undock
	 * menu item.
	 */
	public boolean canDockThumbnails()
	{
		if (currentLayout == null)
			return false;
		// Docking is never offered in layout 3, with no current page (page number below 1), or
		// while thumbnails are hidden.
		if (getViewerLayout() == 3)
			return false;
		if (this.getSelectedModel() == null)
			return false;
		if (this.getSelectedModel().getCurrentPageNumber() < 1)
			return false;
		if (!areThumbnailsShowing())
			return false;
		return true;
	}

	/**
	 * Copies a viewer action and its accelerator into the given component's maps.
	 * WHEN_IN_FOCUSED_WINDOW bindings only fire in the window that holds the component, so the
	 * floating frame needs its own copy. Actions without an accelerator or a Name value are
	 * skipped.
	 */
	private void updateMapWithAction(String keyName, JComponent component)
   	{
   		Action action = getActionMap().get(keyName);
   		if (action == null) return;
   		KeyStroke ks = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
		if (ks == null) return;
   		String aName = null;
   		if (action.getValue("Name") != null) // Only add actions that have a Name property
   		{
			aName = (String) action.getValue("Name");
   			component.getInputMap(
   				JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, aName);
   			component.getActionMap().put(aName, action);
   		}
   	}

	private JFrame createFloatingThumbnailWindow()
	{
		JFrame frame = new JFrame();
		frame.getRootPane().setOpaque(true);

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// Closing the floating frame docks the thumbnails back instead of leaving them in
				// a hidden frame.
				dockThumbnails(true);
			}
		});
		updateMapWithAction("doc_prev", frame.getRootPane());
		updateMapWithAction("doc_next", frame.getRootPane());
		updateMapWithAction("doc_first", frame.getRootPane());
		updateMapWithAction("doc_last", frame.getRootPane());
		updateMapWithAction("cut", frame.getRootPane());
		updateMapWithAction("copy", frame.getRootPane());
		updateMapWithAction("paste", frame.getRootPane());
		return frame;
	}

	void _setThumbnailFrameTitle()
	{
		// If there is no floating window, or no document in the selected full-size view, the title
		// is left unchanged.
		if (thumbnailWindow == null) return;
		if (currentLayout==null || currentLayout.getSelectedFullSizeView()==null ||
			currentLayout.getSelectedFullSizeView().getDocModel() == null)
		{
			return;
		}
		String msgTitle = PViewerUtilities.getMessage("DocumentViewer.floatingThumbnails.title", new Object[]
				{PViewerUtilities.stripHtml(getDocName(currentLayout.getSelectedFullSizeView().getDocModel().getDocument()))});
		thumbnailWindow.setTitle(msgTitle);
	}

	void _setThumbsViewOrientation(PThumbnailsView thumbView)
	{
		if (areThumbnailsDocked())
		{
			// Docked at North or South, or floating, the strip uses orientation 0. Docked at East
			// or West, it uses orientation 1.
			if (getThumbnailsPosition().equalsIgnoreCase("North") || getThumbnailsPosition().equalsIgnoreCase("South"))
				thumbView.setOrientation(0);
			else
				thumbView.setOrientation(1);
		}
		else // Thumbnails are floating
		{
			thumbView.setOrientation(0);
			_setThumbnailFrameTitle();
		}

	}

	/**
	 * Private method will undock the thumbnails from their position
	 * and move them out to a window.
	 */
	private void _undockThumbnails()
	{
		// The frame is built once and reused on later undocks. Because of that, the listener below
		// is registered only once.
		if (thumbnailWindow == null)
		{
			thumbnailWindow = createFloatingThumbnailWindow();

			addDocOpenedListener(new CMBGenericDocOpenedListener()
			{
				public void genericDocOpened(CMBGenericDocOpenedEvent evt)
				{
					// While floating, a newly opened document sizes a frame that has never been
					// sized. The frame is shown when the first document opens (count of 1).
					if (getSelectedViewer()!= null && !areThumbnailsDocked())
					{
						if (thumbnailWindow!= null && thumbnailWindow.getContentPane() != null)
							if (!(thumbnailWindow.getContentPane().getSize().getHeight() > 0))
								thumbnailWindow.setSize(currentLayout.getThumbnailsPanel().getPreferredSize());
						if (getViewerCount() == 1)
							if (!thumbnailWindow.isVisible())
								thumbnailWindow.setVisible(true);
					}
				}
			});
		} // end if thumbnailWindow == null

		// Remove the thumbnails panel from its place in the layout
		JPanel thumbnailPanel = currentLayout.getThumbnailsPanel();
		_setThumbnailFrameTitle();
		Container thumbParent = thumbnailPanel.getParent();
		// A panel with no parent is already detached, so nothing is moved. The frame has still
		// been created by this point.
		if (thumbParent == null)
			return;

		thumbParent.remove(thumbnailPanel);
		revalidate();

		// The thumbnails view is horizontal while in the floating frame
		PSingleDocViewer viewer = getSelectedViewer();
		if (viewer != null)
		{
			PThumbnailsView thumbnailView = viewer.getThumbnailsView();
			thumbnailView.setOrientation(0);
		}

		thumbnailWindow.getContentPane().add(thumbnailPanel);

		// A zero-height content pane means the frame was never sized. pack() then sets the final
		// size from the preferred sizes.
		if (thumbnailWindow.getContentPane() != null)
			if (!(thumbnailWindow.getContentPane().getSize().getHeight() > 0))
		{
			thumbnailWindow.setSize(thumbnailPanel.getPreferredSize());
			thumbnailWindow.pack();
		}

		// The frame is shown only when a viewer is selected. Otherwise the document-opened
		// listener shows it later.
		if (viewer != null)
		{
			thumbnailWindow.setVisible(true);
			thumbnailWindow.validate();
		}
	}

	/**
	* Docks the thumbnails back into the layout.
	*/
	private void _dockThumbnails()
	{
		// Without a frame the thumbnails were never undocked, so there is nothing to move back.
		if (thumbnailWindow == null)
		{
			return;
		}

		// Remove the thumbnails panel from the floating window
		JPanel thumbnailPanel = currentLayout.getThumbnailsPanel();

		thumbnailWindow.getContentPane().remove(thumbnailPanel);
		thumbnailWindow.setVisible(false);

		// Put the panel back into the layout
		currentLayout.setThumbnailsPosition(thumbnailsPosition);
		revalidate();
	}


	/**
	* This method is invoked to set the size of the thumbnails.
	*
	* @param 	dimThumbnailSize the base size of the thumbnails, scaled by the relative size
	*/
	public void setThumbnailsSize(Dimension dimThumbnailSize)
	{
		// Stores the base size and scales it by the relative size. For a base of 80x100: "small"
		// gives 40x50, "medium" gives 80x100 and "large" gives 160x200. Any other relative size
		// keeps the base. A null size throws NullPointerException.
		thumbnailSize = dimThumbnailSize;
		// This is -1 when the selected viewer is not in the list, so every viewer takes the
		// non-selected branch.
		int selIndex = activeViewers.indexOf(selectedViewer);
		int tabCount = activeViewers.size();
		PThumbnailsView thumbnailView;
		PSingleDocViewer viewer;

		// Scale by the relative size
		Dimension newValue = thumbnailSize;
		int w = thumbnailSize.width;
		int h = thumbnailSize.height;
		if (thumbnailsRelativeSize.equalsIgnoreCase("small"))
			newValue = new Dimension(w/2, h/2);
		else if (thumbnailsRelativeSize.equalsIgnoreCase("medium"))
			newValue = new Dimension(w, h);
		else if (thumbnailsRelativeSize.equalsIgnoreCase("large"))
			newValue = new Dimension(w*2, h*2);

		for (int i = 0; i < tabCount; ++i)
		{
			viewer = (PSingleDocViewer)activeViewers.get(i);
			thumbnailView = viewer.getThumbnailsView();
			thumbnailView.setThumbnailSize(newValue);

			if (selIndex == i)
			{
				updateThumbnailImages(); // Update it to the latest thumbnail size
				if (currentLayout.getThumbnailsPanel() != null)
					currentLayout.getThumbnailsPanel().revalidate();
			}
			else // So they have correct information when the user does switch tabs
				thumbnailView.updateThumbnails(1, viewer.getDocModel().getPageCount());
		}
		revalidate();
	}

	Dimension getThumbnailsSize()
	{
		// Scale by the relative size
		Dimension newSize = thumbnailSize;

		// Keep these factors the same as in setThumbnailsSize. Before the first setThumbnailsSize
		// call, thumbnailSize is null and this throws.
		int w = thumbnailSize.width;
		int h = thumbnailSize.height;
		if (thumbnailsRelativeSize.equalsIgnoreCase("small"))
			newSize = new Dimension(w/2, h/2);
		else if (thumbnailsRelativeSize.equalsIgnoreCase("medium"))
			newSize = new Dimension(w, h);
		else if (thumbnailsRelativeSize.equalsIgnoreCase("large"))
			newSize = new Dimension(w*2, h*2);
		return newSize;
	}

	private void setThumbnailsRelativeSize(String relativeSize)
	{
		thumbnailsRelativeSize = relativeSize;
		// The stored base size is reapplied with the new factor. This needs setThumbnailsSize to
		// have been called at least once.
		setThumbnailsSize(thumbnailSize);
	}

	/**
	* This method is invoked to get the panel where the document being viewed is displayed Swing Container.
	*
	* @return   the JComponent wrapping the document
	*/
	public JComponent getDocViewPanel()
	{
		// Returns the grandparent of the selected full-size view, which is the scroll pane when
		// the view sits in a viewport.
		return (JComponent)
			(currentLayout.getSelectedFullSizeView().
			getParent().getParent());
	}

	/**
	* This method is used to set the currently selected annotation tool.
	*
	* @param tool the annotation tool type (0 to 9, 20, or a value of 100 or more)
	*
	* @throws UnsupportedOperationException if the annotation services have not been set
	* or the selected annotation set is not editable
	* @throws IllegalArgumentException if a tool is invalid.
	*/
	public void setSelectedAnnotationTool(int tool)
			throws UnsupportedOperationException, IllegalArgumentException
	{
		// The tool is checked before the services, so an invalid tool throws
		// IllegalArgumentException even when no services are set.
		if (!isToolValid(tool))
			throw new IllegalArgumentException(
			PViewerUtilities.getMessage(
				"DocumentViewer.invalidTool",
				new Object[] {new Integer(tool)}));

		if (annoServices== null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));

		// Tool 0 (pointer) is allowed on a read-only annotation set. Every other tool needs an
		// editable set.
		if (tool != 0 &&
			!getSelectedAnnotationSet().isEditable())
		{
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.cannotUpdateAnnotations"));
		}

		// Choosing the stamp tool again resets the drawing mode
		if (getAnnotationServices() != null &&
			tool == 8 &&
			tool == getSelectedAnnotationTool())
		{
			annoServices.setIdleDrawingMode();
		}
		// Mode 111 is set before the tool reaches the services.
		if (getCurrentMode() != ANNO_EDIT_MODE)
			setCurrentMode(ANNO_EDIT_MODE);
		annoServices.setSelectedAnnotationTool(tool);
	}

	private void setCursorFromSelectedAnnotationTool()
	{
		// Cursors follow the tool only in mode 111. Without services, tool 0 is assumed.
		if (getCurrentMode() != ANNO_EDIT_MODE) return;
		int tool = 0;
		if (getAnnotationServices() != null)
			tool = getSelectedAnnotationTool();
		String actionCommand = null;

		if (tool	== 0)
		{
			actionCommand = "pointer";
		}
		if (tool  == 20)
		{
			actionCommand = "eraser";
		}
		if (tool  == 1)
		{
			actionCommand = "Arrow";
		}
		if (tool  == 2)
		{
			actionCommand = "Circle";
		}
		if (tool   == 3)
		{
			actionCommand = "Highlight";
		}
		if (tool  == 4)
		{
			actionCommand = "Line";
		}
		if (tool   == 5)
		{
			actionCommand = "Note";
		}
		if (tool   == 6)
		{
			actionCommand = "Pen";
		}
		if (tool  == 7)
		{
			actionCommand = "Rect";
		}
		if (tool  == 8)
		{
			actionCommand = "Stamp";
		}
		if (tool  == 9)
		{
			actionCommand = "Text";
		}
		// Tools of 100 and above map to no command, so the cursor stays as it is.
		if (actionCommand != null)
			setCursor(actionCommand);
	}

	void setCursor(String name)
	{
		// Unknown names are ignored and the cursor stays unchanged.
		if (cursorTable.containsKey(name))
		{
			Cursor c = (Cursor)cursorTable.get(name);
			this.setCursor(c);
		}
	}

	@Override
	public void setCursor(Cursor cursor)
	{
		// The cursor is set on the layout as well as on this panel, so it also applies over the
		// layout's components.
		currentLayout.setCursor(cursor);
		super.setCursor(cursor);
	}

	boolean isToolValid(int type)
	{
		boolean value = false;

		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 20:
				value = true;
				break;
			default:
				// Valid tools are 0 to 9, 20, and anything of 100 or more. So 10 to 19, 21 to 99
				// and negative values are rejected.
				if (type >= 100)
				{
					value = true;
				}
				break;
		}

		return value;
	}

	/*
	* package private
	*/
	void prepareToAddAnnotation(
		int annoType, int pageNumber, CMBViewerAction action)
	{
		// Without annotation services this does nothing. The action is set before the tool.
		if (annoServices != null)
		{
			setCurrentAction(action);
			setSelectedAnnotationTool(annoType);
		}
	}

	/**
	* This method is invoked to set the current selected Annotation
	*
	* @param annotation The CMBPageAnnotation, or null if no selected Annotation
	* @throws UnsupportedOperationException if setAnnotationServices method has not been invoked
	*/
	public void setSelectedAnnotation(CMBPageAnnotation annotation)
			throws UnsupportedOperationException, IllegalArgumentException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));

		if (getSelectedAnnotationSet() == null)
			return;

		// A null annotation clears the selection. Without a selected annotation set, the call is
		// ignored.
		if (annotation == null)
		{
			getSelectedAnnotationSet().setSelectedAnnotations(new CMBPageAnnotation[0]);
		}
		else
		{
			getSelectedAnnotationSet().setSelectedAnnotations(new CMBPageAnnotation[] { annotation });
					// since single selection is allowed here, just create an array and set the selection
		}
	}

	/**
	* This method is invoked to get the current selected Annotation
	*
	* @return The Selected annotation object, if one exists
	* @throws UnsupportedOperationException if the setAnnotationServices method has not been invoked
	*/
	public CMBPageAnnotation getSelectedAnnotation()
		throws UnsupportedOperationException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));

		if (getSelectedAnnotationSet() == null)
			return null;


		CMBPageAnnotation[] selectedAnnotations = getSelectedAnnotationSet().getSelectedAnnotations();
		if (selectedAnnotations.length == 0) // No annotation selected
			return null;
		// Only the first of several selected annotations is returned.
		return selectedAnnotations[0];  //single selection only
	}

	/**
	* This method is invoked to delete the selected annotation
	* @throws CMBAnnotationEngineException if an AnnotationSet option fails during update
	* @throws UnsupportedOperationException if an Annotation is not selected
	*/
	public void deleteSelectedAnnotation()
					throws CMBAnnotationEngineException, UnsupportedOperationException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));

		if (getSelectedAnnotation() == null)
		{
			throw new UnsupportedOperationException("DocumentViewer.noSelectedAnnotation");
		}

		new PDeleteAnnotationTask(getSelectedModel().getTaskManager(), this, getSelectedAnnotation(), true);
	}

	/**
	* This method is invoked to add the specified annotation.
	* @param annotation the annotation instance to be added
	* @throws IllegalArgumentException if the annotation is invalid
	* @throws UnsupportedOperationException if the Annotation service was not set
	* @throws CMBAnnotationEngineException if some problem persisting the annotation object
	*/
	public void addAnnotation(CMBPageAnnotation annotation)
			throws IllegalArgumentException,
			CMBAnnotationEngineException,
			UnsupportedOperationException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));
		if (isDocumentPrinting(getSelectedDocument()))
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.operationNotValidWhilePrinting"));

		// Throw the IAE if the PageAnnotation is null
		if (annotation == null)
			throw new IllegalArgumentException();

		// The annotation takes the rotation of its page.
		annotation.setRotation(((PPageModel) getSelectedModel()).getPageRotation(annotation.getPageNumber()));

		CMBPage page = null;
		try
		{
			page = getSelectedDocument().getPage(annotation.getPageNumber());
		}
		catch (IndexOutOfBoundsException e)
		{
			// page stays null and the annotation is rejected below
		}
		catch (IOException e)
		{
			// page stays null and the annotation is rejected below
		}

		// A page number the document cannot load ends in IllegalArgumentException, whether the
		// lookup threw an index or an I/O error.
		if (page == null)
			throw new IllegalArgumentException();

		// For rotation 0 or 2, a page of 8.5 by 11 at resolution 200 gives width 1700 and height
		// 2200. For a quarter turn, the two values swap. Fractions are truncated by the int cast.
		if ((annotation.getRotation() == 0) || (annotation.getRotation() == 2))
		{ // Width and height are not swapped
			annotation.setImageHeight(
				(int) (page.getHeight() * page.getPageResolution()));
			annotation.setImageWidth(
				(int) (page.getWidth() * page.getPageResolution()));
		}
		else
		{ // Page is turned by a quarter, so width and height are swapped
			annotation.setImageHeight(
				(int) (page.getWidth() * page.getPageResolution()));
			annotation.setImageWidth(
				(int) (page.getHeight() * page.getPageResolution()));
		}

		getSelectedAnnotationSet().addAnnotation(annotation);

		// Resetting to tool 0 skips the editable check, so this reset cannot fail on a read-only
		// set.
		if (!isAnnotationToolSticky())
		{
			// The pointer tool is chosen, if the "sticky" tool marker is
			// not set.
			setSelectedAnnotationTool(0);
		}
	}

	/**
	* This method is invoked to decide whether to show or hide the annotations
	* for all of the viewable pages.
	* @param show Whether to show or hide all the annotations
	* @throws UnsupportedOperationException if setAnnotationServices method has not been invoked
	*/
	public void showAnnotations(boolean show)
			throws UnsupportedOperationException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));
		// This only stores the client property. The annotations are not shown or hidden here.
		putClientProperty("Annotations.show", show);

	}

	/**
	* This method is called to either show or hide all of the annotations.
	*/
	private void _showAnnotations(boolean show)
	{
		// Unlike showAnnotations, this returns quietly when services or the selected set are
		// missing.
		if (annoServices == null)
		{
			return;
		}

		if (getSelectedAnnotationSet() == null)
			return;

		if (show)
		{
			annoServices.showAllAnnotations();
		}
		else
		{
			annoServices.hideAllAnnotations();
		}

		// The thumbnails of the selected viewer are repainted so they match the new show or hide
		// state.
		PSingleDocViewer viewer = getSelectedViewer();
		PThumbnailsView thumbnailView = viewer.getThumbnailsView();
		thumbnailView.repaint();
	}

	void stopDocViewedTimer()
	{
		if (docViewedTimer != null)
		{
			docViewedTimer.stop();
			// The field is cleared after stopping, so a second call does nothing.
			docViewedTimer = null;
		}
	}

	/**
	 * Start the in-viewed timer
	 */
	private void startDocViewedTimer(int delay, ActionListener actionForAfterDelay)	{
		// Only one viewed-timer is pending at a time, so stop the earlier timer first; otherwise
		// it could still fire and mark a document.
		if (docViewedTimer != null)
			docViewedTimer.stop();
		docViewedTimer = new Timer(delay, actionForAfterDelay);
		// Fire once: the timer marks a document a single time per selection, not every delay
		// period.
		docViewedTimer.setRepeats(false);
		docViewedTimer.start();
		
	}
	/**
	 * Marks or unmarks in the layout every open document that has already been viewed. Open
	 * documents not yet viewed are left as they are.
	 */
	private void indicateViewedDocuments(boolean indicate)	{
		Enumeration en = activeViewers.elements();
		while (en.hasMoreElements())	{
			PSingleDocViewer v = (PSingleDocViewer) en.nextElement();
			CMBDocument document = v.getDocModel().getDocument();
			if (hasDocumentBeenViewed(document))	{
				currentLayout.indicateDocument(document, indicate);
			}
		}
	}

	/**
	 * Marks the selected document as viewed, either at once if it was viewed before or after a
	 * delay. Does nothing when no document is selected. The "Appearance.tab.indicate" and
	 * "Appearance.tab.delay" client properties must hold a Boolean and an Integer, or the cast or
	 * unboxing throws.
	 */
	void checkToIndicateDocument()	{
		if (getSelectedDocument() == null)
			return;
		final int ONE_SECOND = 1000;
		boolean indicate = ((Boolean)getClientProperty("Appearance.tab.indicate")).booleanValue();
		if (indicate)
		{
			if (hasDocumentBeenViewed(getSelectedDocument()))
				currentLayout.indicateDocument(getSelectedDocument(), true);
			else
			{
				ActionListener timerAction = new ActionListener() 
				{
				  public void actionPerformed(ActionEvent e) {
					// The document is read again when the timer fires, so it is the document
					// selected then that is marked, not the one selected when the timer started.
					stopDocViewedTimer();
					setDocumentViewed(getSelectedDocument(), true);
				  }
				};

				// The delay is in seconds. For example, a setting of 3 gives 1000 * 3 = 3000 ms
				// before the document counts as viewed.
				int delay = ((Integer)getClientProperty("Appearance.tab.delay")).intValue();
				startDocViewedTimer(ONE_SECOND * delay, timerAction);
			}
		}else
		{
			// With indication off, a pending timer is cancelled so no document gets marked later.
			stopDocViewedTimer();
		}
	}

	/**
	 * Return the state of the visibility of annotations.
	 */
	boolean getAnnotationsShow()
	{
		// The client property must already hold a Boolean. getClientProperty returns null for an
		// unset key, and unboxing null throws NullPointerException.
		return ((Boolean)getClientProperty("Annotations.show")).booleanValue();
	}
	
	/**
	 * Return the state of the show visibility of dragged annotations.
	 */
	public boolean getAnnotationsVisibleWhileDrag()
	{
		return ((Boolean)getClientProperty("Annotations.visibleWhileDrag")).booleanValue();
	}
	
	/**
	 * Set the state of the show visibility of dragged annotations.
	 * @param value true to enable the option, false otherwise
	 */
	public void setAnnotationsVisibleWhileDrag(boolean value)
	{
		putClientProperty("Annotations.visibleWhileDrag", (value ? Boolean.TRUE : Boolean.FALSE));
	}
	
	/**
	 * Return the state of the show immediate preview of created/modified annotations.
	 */
	public boolean getAnnotationsImmediatePreview() {
		return ((Boolean)getClientProperty("Annotations.immediatePreview")).booleanValue();
	}
	
	/**
	 * Set the state of the immediate preview of created/modified annotations.
	 * @param value true to enable the option, false otherwise
	 */
	public void setAnnotationsImmediatePreview(boolean value)
	{
		putClientProperty("Annotations.immediatePreview", (value ? Boolean.TRUE : Boolean.FALSE));
	}
	
	/**
	 * Turns on/off the visibility of annotations.
	 */
	void hideShowAnnotations()
	{
		if (annoServices == null)
			return;

		// Flips the stored setting. For example, annotations that are shown now become hidden.
		boolean showAnnotations = !getAnnotationsShow();
		showAnnotations(showAnnotations);
	}

	/**
	 * Is the annotation tool sticky?
	 */
	public boolean isAnnotationToolSticky()
	{
		return ((Boolean)getClientProperty("AnnotationTool.sticky")).booleanValue();
	}

	/**
	 * Set the state of the sticky annotation tool option.
	 * @param value true to enable the option, false otherwise
	 */
	public void setAnnotationToolSticky(boolean value)
	{
		putClientProperty("AnnotationTool.sticky", (value ? Boolean.TRUE : Boolean.FALSE));
	}

	/**
	 * Set the sticky annotation tool option in the annotation services.
	 * @param value true to enable the option, false otherwise
	 */
	private void _setAnnotationToolSticky(boolean value)
	{
		// Without annotation services this is a no-op.
		if (annoServices != null)
			annoServices.setAnnotationToolSticky(value);
	}

	/**
	 * Puts the selected annotation in front.
	 * @throws 	CMBAnnotationEngineException
	 * 			UnsupportedOperationException
	 * NOTE: (if the operation cannot be done on the selected annotation)
	 */
	public void moveAnnotationFront()
		throws CMBAnnotationEngineException, UnsupportedOperationException
	{
		if (annoServices == null)
		{
			throw new UnsupportedOperationException((PViewerUtilities.getMessage("DocumentViewer.annoservicesNotSet")));
		}
		
		if (getSelectedAnnotation() == null)
		{
			throw new UnsupportedOperationException((PViewerUtilities.getMessage("DocumentViewer.noSelectedAnnotation")));
		}
		
		if (!getSelectedAnnotation().canUpdate() || !getSelectedAnnotationSet().isEditable())
		{
			throw new UnsupportedOperationException((PViewerUtilities.getMessage("DocumentViewer.cannotUpdateAnnotations")));
		}
		
		// Index 0 is the front of the set's order.
		annoServices.reorderAnnotation(getSelectedAnnotation(), 0);
	}

	/**
	 * Sends the selected annotation to the back.
	 * @throws 	CMBAnnotationEngineException
	 * 			UnsupportedOperationException
	 * NOTE: (if the operation cannot be done on the selected annotation)
	 */
	public void sendAnnotationBack()
		throws CMBAnnotationEngineException, UnsupportedOperationException
	{
		if (annoServices == null)
		{
			throw new UnsupportedOperationException((PViewerUtilities.getMessage("DocumentViewer.annoservicesNotSet")));
		}
		
		if (getSelectedAnnotationSet() == null || getSelectedAnnotation() == null)
		{
			throw new UnsupportedOperationException((PViewerUtilities.getMessage("DocumentViewer.noSelectedAnnotation")));
		}
		
		if (!getSelectedAnnotation().canUpdate() || !getSelectedAnnotationSet().isEditable())
		{
			throw new UnsupportedOperationException((PViewerUtilities.getMessage("DocumentViewer.cannotUpdateAnnotations")));
		}
		
		// The back is the last index. For example, a set of 5 annotations moves this one to index
		// 4.
		int count = getSelectedAnnotationSet().getAnnotationCount();
		annoServices.reorderAnnotation(getSelectedAnnotation(), count-1);
	}

	/**
	 * Switches to the eraser annotation tool ready to erase annotations.
	 */
	void eraseAnnotation(CMBViewerAction action)
	{
		if (annoServices == null)
			return;
		// 20 is the eraser tool
		setSelectedAnnotationTool(20);
	}

	/**
	 * Call the Annotation Properties dialog for an Annotation.
	 * @throws UnsupportedOperationException if the operation is not supported
	 */
	public void changeAnnotationProperties()
		throws UnsupportedOperationException
	{
		if (annoServices == null)
		{
			throw new UnsupportedOperationException((PViewerUtilities.getMessage("DocumentViewer.annoservicesNotSet")));
		}

		if (getSelectedAnnotation() == null)
		{
			throw new UnsupportedOperationException((PViewerUtilities.getMessage("DocumentViewer.noSelectedAnnotation")));
		}
		
		annoServices.changeAnnotationProperties(getSelectedAnnotation());

		// Gives keyboard focus back to the viewer component after the properties dialog.
		currentLayout.getViewerComponent().requestFocus(); 
	}

	/**
	 * Set the popup menu used for annotations.
	 */
	public void setAnnoPopupMenu(JPopupMenu popupMenu)
	{
		if (annoServices == null)
			return;
		annoServices.setPopupMenu(popupMenu);
	}

	/**
	 * Each annotation event below follows the same order: record a task on the selected model's
	 * task manager, mark the annotation set dirty, update tool states, repaint the thumbnail and
	 * fire a state event. The state code is 6 for creation, 8 for deletion and 7 for every other
	 * change.
	 */
	public void annotationCreated(CMBAnnotationCreatedEvent event)
	{
		CMBAnnotationSet model = event.getAnnotationModel();
		CMBPageAnnotation anno = event.getAnnotation();

		// The viewer's current preview and drag options are copied onto each new annotation when
		// it is created.
		anno.setApplyNow(getAnnotationsImmediatePreview());
		anno.setVisibleWhileDragging(getAnnotationsVisibleWhileDrag());

		new PCreateAnnotationTask(getSelectedModel().getTaskManager(),
						  this, anno, false);
		
		model.setDirty(true);

		updateToolStates();
		
		getSelectedThumbnailView().repaint();
		
		fireCMBDocStateChangedEvent(
			new CMBGenericDocStateChangedEvent(CMBGenericDocViewer.this,
				getSelectedModel().getDocument(),
				new int[] {getSelectedModel().getCurrentPageNumber()},
				6));
	}

	public void annotationDeleted(CMBAnnotationDeletedEvent event)
	{
		CMBAnnotationSet model = event.getAnnotationModel();
		CMBPageAnnotation anno = event.getAnnotation();

		new PDeleteAnnotationTask(getSelectedModel().getTaskManager(),
						  this, anno, false);

		model.setDirty(true);

		updateToolStates();
		
		getSelectedThumbnailView().repaint();
		
		fireCMBDocStateChangedEvent(
			new CMBGenericDocStateChangedEvent(CMBGenericDocViewer.this,
				getSelectedModel().getDocument(),
				new int[] {getSelectedModel().getCurrentPageNumber()},
				8));
	}

	public void annotationMoved(CMBAnnotationMovedEvent event)
	{
		CMBPageAnnotation anno = event.getAnnotation();

		new PMoveAnnotationTask(getSelectedModel().getTaskManager(),
								this,
								event.getAnnotationView(),
								anno,
								event.getNewPoint(),
								event.getOldPoint(),
								false);

		event.getAnnotationModel().setDirty(true);

		updateToolStates();
		
		getSelectedThumbnailView().repaint();
		
		fireCMBDocStateChangedEvent(
			new CMBGenericDocStateChangedEvent(CMBGenericDocViewer.this,
				getSelectedModel().getDocument(),
				new int[] {getSelectedModel().getCurrentPageNumber()},
				7));
	}

	public void annotationResized(CMBAnnotationResizedEvent event)
	{
		event.getAnnotation();
		new PResizeAnnotationTask(getSelectedModel().getTaskManager(),
								  this,
								  event.getAnnotationView(),
								  event.getAnnotation(),
								  event.getNewPoint(),
								  event.getOldPoint(),
								  false);
		event.getAnnotationModel().setDirty(true);

		updateToolStates();

		getSelectedThumbnailView().repaint();
		
		fireCMBDocStateChangedEvent(
			new CMBGenericDocStateChangedEvent(CMBGenericDocViewer.this,
				getSelectedModel().getDocument(),
				new int[] {getSelectedModel().getCurrentPageNumber()},
				7));
	}

	public void annotationReordered(CMBAnnotationReorderedEvent event)
	{
		event.getAnnotation();
		CMBAnnotationSet model = event.getAnnotationModel();
		new PReorderAnnotationTask(getSelectedModel().getTaskManager(), this, model, event.getAnnotationView(), event.getAnnotation(), event.getOrigIndex(), event.getNewIndex(), false);

		model.setDirty(true);

		updateToolStates();

		getSelectedThumbnailView().repaint();
		
		fireCMBDocStateChangedEvent(
			new CMBGenericDocStateChangedEvent(CMBGenericDocViewer.this,
				getSelectedModel().getDocument(),
				new int[] {getSelectedModel().getCurrentPageNumber()},
				7));
	}

	public void annotationPropertiesUpdated(CMBAnnotationPropertiesUpdatedEvent event)
	{
		CMBPageAnnotation annotation = event.getAnnotation();
		CMBPageAnnotation oldProps = event.getOldProperties();
		CMBPageAnnotation newProps = event.getNewProperties();

		// a change in the number of pen strokes only marks the set dirty, no task is created
		if (event.getAnnotation() instanceof CMBPenAnnotation) {
			// When the annotation is a pen annotation, the old and new properties are cast to pen
			// annotations as well. A change in stroke count returns early, so no properties task
			// is created and the thumbnail is not repainted.
			int oldSize = ((CMBPenAnnotation) oldProps).getPenStrokes().size();
			int newSize = ((CMBPenAnnotation) newProps).getPenStrokes().size();
			if (oldSize != newSize) {
				event.getAnnotationModel().setDirty(true);

				updateToolStates();

				fireCMBDocStateChangedEvent(
					new CMBGenericDocStateChangedEvent(CMBGenericDocViewer.this,
							getSelectedModel().getDocument(),
							new int[] {getSelectedModel().getCurrentPageNumber()},
							7));
	
				return;
			}
		}

		CMBAnnotationSet model = event.getAnnotationModel();

		new PChangeAnnotationPropertiesTask(getSelectedModel().getTaskManager(),
						  this, model, event.getAnnotationView(), annotation, oldProps, newProps, false);

		model.setDirty(true);

		updateToolStates();

		getSelectedThumbnailView().repaint();

		fireCMBDocStateChangedEvent(
			new CMBGenericDocStateChangedEvent(CMBGenericDocViewer.this,
					getSelectedModel().getDocument(),
					new int[] {getSelectedModel().getCurrentPageNumber()},
					7));
	}
	
	/**
	 * Called by the annotationselected event.
	 * Updates the buttons and menu items.
	 */
	public void annotationSelected(CMBAnnotationSelectedEvent event)
	{
		if (event.getAnnotation() != null) {		
			PDocModel model = getSelectedModel();
					
			if (model != null && model instanceof PPageModel) {
				// deselect the pages selection when more than one page is selected
				int pagesSelected[] = ((PPageModel)model).getSelectedPages();

				// A single selected page keeps its selection. Only a multi-page selection is
				// cleared before the annotation is selected again.
				if (pagesSelected.length > 1) {
					((PPageModel)model).setSelectedPages(null);
					// re-select annotation
					setSelectedAnnotation(event.getAnnotation());
				}
			}
		}
		// update UI components to reflect selected annotation
		if (getSelectedThumbnailView() != null)
			getSelectedThumbnailView().repaint();

		updateToolStates();
	
	}

	public int getSelectedAnnotationTool()
		throws UnsupportedOperationException
	{
		if (annoServices != null)
			return annoServices.getSelectedAnnotationTool();
		else
			throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.annoservicesNotSet"));
	}

	void setCurrentAction(CMBViewerAction action)
	{
		currentAction = action;
	}

	private CMBViewerAction getCurrentAction()
	{
		return currentAction;
	}

	/**
	 * Turns on/off the visibility of annotations using
	 * annotation services.
	 */
	private void setShowAnnotations()
	{
		boolean showAnnotations = getAnnotationsShow();
		_showAnnotations(showAnnotations);
	}

	/**
	 * Add a custom CMBPreferenceSet configuration option. 
	*/
	 public void addCustomPreferenceSet(CMBPreferenceSet preferenceSet)
	 {
	 	// The viewer is set before import and apply so the set can reach it during those calls.
	 	// The set takes the current user properties and applies them at once. A set with the same
	 	// name replaces the earlier one.
	 	preferenceSet.viewer = this;
		customPreferenceSets.put(preferenceSet.getName(), preferenceSet);
		preferenceSet.importAction(getUserProperties(null));
		preferenceSet.applyAction();
	 }
	 
	/**
	 * Remove a custom CMBPreferenceSet configuration option. 
	*/
	 public void removeCustomPreferenceSet(String name) {
		// This only drops the set from the table. Settings it has already applied stay in effect.
		customPreferenceSets.remove(name);
	 }

	 /**
	 * Show the preferences dialog.
	 */	 
	public void editPreferences()
	{
		// The tree is built on first use. Later calls refresh each set's view so the dialog shows
		// the current values.
		if (preferenceSets == null)	{
			preferenceSets = PPreferenceSetsBuilder.createPreferenceTree(configProperties, this);
		} else {
			refreshPreferenceSets();
		}

		PPreferencesDialog d = new PPreferencesDialog(getOwningFrame(), this, configProperties, preferenceSets);
		
		for (int i = 0; i < docHelpListeners.size(); i++) {
			CMBGenericDocHelpListener listener = (CMBGenericDocHelpListener)docHelpListeners.elementAt(i);
			d.addDocHelpListener(listener);
		}

		d.buildLayout();
		d.pack();
		d.setLocationRelativeTo(this);

		// dialogDisplayed is non-null only while the show() call is in progress.
		dialogDisplayed = d;
		d.show();
		dialogDisplayed = null;
		
		currentLayout.getViewerComponent().requestFocus(); 
	}
	 
	/**
	* Return the tree of the configuration preference sets
	* 
	*/
	DefaultMutableTreeNode getPreferenceSets()
	{
		if (preferenceSets == null)
		{
			preferenceSets = PPreferenceSetsBuilder.createPreferenceTree(configProperties, this);
		}
			
		return preferenceSets;
	}
	 
	/**
	* Refresh the configuration preference sets, in the preference dialog view
	* 
	*/
	void refreshPreferenceSets()	{
		// Preorder visits every node. Only nodes holding a CMBPreferenceSet are refreshed.
		// preferenceSets must already be built.
		Enumeration en = preferenceSets.preorderEnumeration();
		while (en.hasMoreElements())	{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();	
			if (node.getUserObject() instanceof CMBPreferenceSet)	{
				CMBPreferenceSet ps = (CMBPreferenceSet)node.getUserObject();
				ps.updateView();
			}
		}
	 }

	/**
	 * This method displays the Page Setup dialog
	 * for the viewed document and creates a PageFormat object with the current specifications 
	 */
	public void pageSetup() {
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		// Page formats are stored per MIME type, so all documents of one type share one format.
		PageFormat pgFormat = (PageFormat)printPreference.get(getSelectedDocument().getMimeType());
		
		if (pgFormat == null) 
			pgFormat = printerJob.defaultPage();
			
		// PrinterJob.pageDialog returns the format it was given when the user cancels, so a cancel
		// stores the previous or default format.
		pgFormat = printerJob.pageDialog(pgFormat);
		
		printPreference.remove(getSelectedDocument());
		// A clone is stored so later changes to pgFormat do not alter the saved preference.
		printPreference.put(getSelectedDocument().getMimeType(), pgFormat.clone());
	}

	/**
	 * This method displays the Print Preview dialog
	 * No user options here to modify
	 */
	public void printPreview() {
		PPrintPreviewDialog previewDialog = new PPrintPreviewDialog(getOwningFrame(), getSelectedModel());

		previewDialog.setSize(500,500);
		previewDialog.pack();
		dialogDisplayed = previewDialog;
		previewDialog.show();
		dialogDisplayed = null;
		
		currentLayout.getViewerComponent().requestFocus(); 
		
	}

	/**
	 * Add a custom CMBCustomPageablePrintable. 
	*/
	 public void addCustomPrintable(CMBCustomPageablePrintable printable)	{
	 	// Printables are keyed by their text. A second printable with the same text replaces the
	 	// first.
	 	customPrintables.put(printable.getText(), printable);
	 }
	 
	/**
	 * Remove a custom CMBCustomPageablePrintable. 
	*/
	 public void removeCustomPrintable(String text)	{
		customPrintables.remove(text);
	 }

	/** 
	 * returns true if display has a document that is printable
	 */ 
	boolean canPrint()	{
		PDocModel model = getSelectedModel();
		if (model != null)	{
			return model.canPrint();
		} else	{
			return false;
		}
	}

	/** 
	 * returns true if any of the display documents are printable
	 */ 
	public boolean canPrintAllDocuments()	{
		// Returns true as soon as one open document can print. Returns false when no viewer is
		// open.
		Object[] pageViewers = activeViewers.toArray();
		if (pageViewers.length == 0)	{
			return false;
		}
		boolean returnValue = true;
		for (int i = 0; i < pageViewers.length; i++)	{
			PSingleDocViewer pageViewer = (PSingleDocViewer)pageViewers[i];
			PDocModel model = pageViewer.getDocModel();
			if (model != null && model.canPrint())	{
				return true;
			}
		}
		return false;
	}

	/**
	 * This method displays the Print dialog box 
	 * for the viewed document and queues the document for printing.
	 */
	public void printDocument()
		throws CMBViewerException {

		// Callers get an exception, not a silent return, when the selected document cannot print.
		if (!canPrint())	{
			throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
		}
	
		printDocument(getSelectedModel());
		
		currentLayout.getViewerComponent().requestFocus();
	}
	/**
	 * print the the given model (document, images)
	 * the given document model is assumed to be printable (canPrint returns true).
	 * @param docModel model of the document
	 */
	private void printDocument(PDocModel docModel)
		throws CMBViewerException {

		PageFormat 		pgFormat;

		String docMimetype = docModel.getDocument().getMimeType();

		PPagePrintable pagePrintable;

		pgFormat = (PageFormat)printPreference.get(docMimetype);

		if (pgFormat == null)  {			
			// docModel must be a PPageModel. With no saved format, the format comes from the
			// configuration and from page 0's format.
			pagePrintable = new PPagePrintable((PPageModel)docModel, configProperties, this);
			pgFormat = pagePrintable.getPageFormat(0);
		} else
			pagePrintable = new PPagePrintable((PPageModel)docModel, pgFormat, this);
		
		// The saved format is removed here. It is stored again only when the user confirms a print
		// dialog, so a cancel or a missing print service leaves the MIME type with no saved
		// format.
		printPreference.remove(docMimetype);		

		// Read on every print, so a changed "printDialog.new" option takes effect without a
		// restart. It defaults to false.
		useNewPrintDialog = Boolean.valueOf(configProperties.getProperty("printDialog.new", "false")).booleanValue();

		if (useNewPrintDialog) {

			//	Check if there are available print services before
			//	creating the print queue item
			PrintService[] services =
				PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

			//	Display any error message
			if (services == null || services.length == 0)	{
				// No print services found
				JOptionPane.showMessageDialog(
						getOwningFrame(),
					 	PViewerUtilities.getMessage("printDialog.noPrintServices"),
					 	PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
					 	JOptionPane.ERROR_MESSAGE,
					 	null);
				return;
			}

			PPrintQueueItem printItem = new PPrintQueueItem(this, pagePrintable, PrinterJob.getPrinterJob(), new Book());
			// display printing option dialog
			PNewPrintDialog dlgPrint = new PNewPrintDialog(getOwningFrame(), services, printItem, customPrintables, this);

			// now add the docHelpListeners to this dialog			
			for (int i = 0; i < docHelpListeners.size(); i++) {
				CMBGenericDocHelpListener listener = (CMBGenericDocHelpListener)docHelpListeners.elementAt(i);
				dlgPrint.addDocHelpListener(listener);
			}

			dlgPrint.buildLayout();
			dlgPrint.pack();
			dlgPrint.setLocationRelativeTo(this);
			dialogDisplayed = dlgPrint;	
			dlgPrint.show();
			dialogDisplayed = null;	

			//if the dialog has been cancelled, return
			if (!dlgPrint.printButtonSelected || dlgPrint.printerJob == null) {
				printItem.dispose();
				dlgPrint.dispose();
				return;
			}
		
			dlgPrint.dispose();

			pgFormat = printItem.getPageFormat();
			// The format chosen in the dialog becomes the saved format for this MIME type.
			printPreference.put(docMimetype, pgFormat.clone());

			// Every registered custom printable is given this job's printer job, document,
			// centering and attribute set before the item is queued.
			Enumeration en = customPrintables.elements();
			while (en.hasMoreElements()) {
				CMBCustomPageablePrintable custom = (CMBCustomPageablePrintable)en.nextElement();
				custom.setCenterOnPage(printItem.getPagePrintable().isCenterOnPage());
				custom.setPrinterJob(printItem.getPj());
				custom.setDocument(docModel.getDocument());
				custom.viewer = this;
				custom.aset = printItem.getPagePrintable().getAset();
			}

			printQueue.put(printItem);

			// The status event reports the page count of the document printable only.
			fireCMBDocPrintStatusEvent(1, 1, pagePrintable.getNumberOfPagesToPrint(), null, null);

		} else {		//	USE OLD PRINT DIALOG
			PPrintDialog dlgPrint = 
					new PPrintDialog(
						getOwningFrame(), 
						PViewerUtilities.getMessage("printDialog.Title"),
						pgFormat, 
						this);

			dialogDisplayed = dlgPrint;	
			dlgPrint.show();
			dialogDisplayed = null;
			// result 0: the dialog has been cancelled
			if (dlgPrint.result == 0){
				dlgPrint.dispose();
				return;
			}
		
			pgFormat = dlgPrint.pageFormat;
			printPreference.put(docMimetype, pgFormat.clone());
		
			// The format must be set before setPageable so the printer job sees the chosen pages.
			pagePrintable.setPageFormat(pgFormat);
	    	PrinterJob printerJob = PrinterJob.getPrinterJob();
	    	printerJob.setPageable(pagePrintable);
			// The format is already saved by this point, so declining the system print dialog
			// still keeps it.
			boolean doPrint = printerJob.printDialog();	
			if (doPrint)	{
				// The annotation and zoom options apply only once the user has confirmed the
				// system print dialog.
				pagePrintable.setPrintAnno(dlgPrint.bIncludeAnno);
				pagePrintable.setPrintScaleString(dlgPrint.zoomOption);
	
				// The old dialog path queues its item with no Book.
				PPrintQueueItem printItem = new PPrintQueueItem(this, pagePrintable, printerJob, null);
				printQueue.put(printItem);
				fireCMBDocPrintStatusEvent(1, 1, pagePrintable.getNumberOfPagesToPrint(), null, null);
			}
		}
	}

   /**
    * prints all the documents passed in
    */
   public CMBDocument[] printDocuments(CMBDocument[] documents,
      CMBAnnotationSet[] annotationSets) {

      // Documents and annotation sets are paired by index. When the lengths differ, the method
      // returns null before any viewer is created.
      if (documents.length != annotationSets.length) {
         return null;
      }

      Vector viewers = new Vector();
      PSingleDocViewer viewer = null;

      for (int i = 0; i < documents.length; i++) {
         // Each document gets its own viewer named by position, for example "document0",
         // "document1".
         viewer = createSingleDocViewer(
            documents[i],
            annotationSets[i],
            "document" + i);
         viewers.add(viewer);
      }

      // This step may show dialogs. Null means no document may be printed, or the user declined to
      // print only part of them.
      Vector printVector = filterForPrintableDocuments(viewers);

      if (printVector == null) {
         return null;
      }

      // Returns the documents actually queued. There can be fewer than were passed in when some
      // lack print privilege.
      return printMultiDocuments(printVector, "printDocumentsDialog.title"); 
   }

   public void printAllDocuments() throws CMBViewerException {
      if (!canPrintAllDocuments()) {
         throw new CMBViewerException(PViewerUtilities
            .getMessage("DocumentViewer.operationNotValid"));
      }

      Vector printVector = filterForPrintableDocuments(activeViewers);

      if (printVector == null) {
         return;
      }

      printMultiDocuments(printVector, "printAllDialog.title");
      currentLayout.getViewerComponent().requestFocus();

   }

   /**
    * Keeps the viewers whose model can print, in the original order. Returns null when none
    * qualify, and an empty input counts as that case. Also returns null when some were dropped and
    * the user does not confirm. When all qualify, no dialog is shown.
    */
   private Vector filterForPrintableDocuments(Vector viewers) {
      Object[] pageViewers = viewers.toArray();
      Vector printVector = new Vector();

      for (int i = 0; i < pageViewers.length; i++) {
         PSingleDocViewer pageViewer = (PSingleDocViewer) pageViewers[i];
         PDocModel model = pageViewer.getDocModel();

         if (model.canPrint()) {
            printVector.addElement(pageViewer);
         }
      }
      if (printVector.size() < 1) {
         //no documents have the correct privileges
         JOptionPane.showMessageDialog(this, PViewerUtilities
            .getMessage("printAllDialog.noDocumentsWithPriv"), PViewerUtilities
            .getMessage("DocumentViewer.warningMessageTitle"), JOptionPane.INFORMATION_MESSAGE, null);

         return null;
      }
      // A size difference means some were dropped. For example, 3 viewers with 2 printable ask for
      // confirmation before printing the 2.
      if (printVector.size() != viewers.size()) {
         int option = JOptionPane.showConfirmDialog(this, PViewerUtilities
            .getMessage("printAllDialog.insufficientPriv"), PViewerUtilities
            .getMessage("DocumentViewer.printWarningDialogTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);
         if (option != JOptionPane.YES_OPTION) {
            return null;
         }
      }

      return printVector;
   }

   /**
    * The vector must be non-empty, because element 0 is read unconditionally. Both callers pass
    * vectors already filtered to at least one viewer.
    */
   private CMBDocument[] printMultiDocuments(Vector viewers, String messageKey) {
      Object[] pageViewers = viewers.toArray();
      Vector pagePrintableVector = new Vector();
      PPagePrintable[] pagePrintables = null;
      PrintService[] services = null;

      // build a printable for each document
      PSingleDocViewer pageViewer = (PSingleDocViewer) pageViewers[0];
      PDocModel docModel = pageViewer.getDocModel();
      CMBDocument document = docModel.getDocument();
      PPagePrintable pagePrintable = new PPagePrintable(
         (PPageModel) docModel,
         configProperties,
         this);

      pagePrintableVector.add(pagePrintable);

      // The first document's page format is shared by every later printable, so the whole batch
      // prints with one format.
      PageFormat pgFormat = pagePrintable.getPageFormat(0);

      for (int i = 1; i < pageViewers.length; i++) {
         pageViewer = (PSingleDocViewer) pageViewers[i];
         docModel = pageViewer.getDocModel();
         document = docModel.getDocument();
         pagePrintable = new PPagePrintable(
            (PPageModel) docModel,
            pgFormat,
            this);

         pagePrintableVector.add(pagePrintable);
      }

      // the array of pagePrintables
      pagePrintables = (PPagePrintable[]) pagePrintableVector
      .toArray(new PPagePrintable[pagePrintableVector.size()]);

      // Only services that accept a Printable qualify. When there are none, the printables built
      // above are discarded and nothing is queued.
      services =
         PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

      if ((services == null) || (services.length == 0)) {
         JOptionPane.showMessageDialog(getOwningFrame(), PViewerUtilities
            .getMessage("printDialog.noPrintServices"), PViewerUtilities
            .getMessage("DocumentViewer.errorMessageTitle"), JOptionPane.ERROR_MESSAGE, null);

         return null;
      } else {
         // get all the documents and put into an array
         CMBDocument[] documentsToPrint = new CMBDocument[pagePrintables.length];
         // create a print queue item for each document
         PPrintQueueItem[] printItems = new PPrintQueueItem[pagePrintables.length];

         for (int i = 0; i < pagePrintables.length; i++) {
            documentsToPrint[i] = pagePrintables[i].getPageModel().getDocument();
            printItems[i] = new PPrintQueueItem(this, pagePrintables[i]);
         }

         // create a new Print Dialog with array of documents to print
         PNewPrintDialog dlgPrint = new PNewPrintDialog(
            getOwningFrame(),
            messageKey,
            services,
            printItems,
            this);

         // Add the documentHelp listeners to the Newprint dialog if one was set on the GenericDocViewer
         for (int i = 0; i < this.docHelpListeners.size(); i++){
            CMBGenericDocHelpListener listener = (CMBGenericDocHelpListener)this.docHelpListeners.elementAt(i);
            dlgPrint.addDocHelpListener(listener);
         }

         dlgPrint.buildLayout();

         dlgPrint.pack();

         dlgPrint.setLocationRelativeTo(this);

         // show() blocks until the modal dialog closes, so dialogDisplayed refers to it only for
         // that span.
         dialogDisplayed = dlgPrint;
         dlgPrint.show();
         dialogDisplayed = null;

         // On cancel, every item is disposed and cleared, nothing is queued and no status event is
         // fired.
         if (dlgPrint.printButtonSelected == false) {
            dlgPrint.dispose();
            for (int i = 0; i < printItems.length; i++) {
               printItems[i].dispose();
               printItems[i] = null;
            }
            return null;
         }

         // The counts are read before dispose() so they survive the dialog being closed.
         int documentCount = dlgPrint.documentCount;
         int pageCount = dlgPrint.pageCount;

         dlgPrint.dispose();
         for (int i = 0; i < printItems.length; i++) {
            // Items are queued in the same order as documentsToPrint.
            printQueue.put(printItems[i]);
         }

         fireCMBDocPrintStatusEvent(
            1,
            documentCount,
            pageCount,
            null,
            null);

         return documentsToPrint;
      }
   }

   public boolean hasDocumentsPrinting() {
      return printQueue.hasDocumentsPrinting();
   }

   public boolean isDocumentPrinting(CMBDocument doc) {
      return printQueue.isDocumentPrinting(doc);
   }

   public void cancelPrintJob(CMBDocument doc) {
      printQueue.cancel(doc);
   }

   public void cancelAllPrintJobs() {
      printQueue.cancelAll();
   }

   /**
    * Builds a throwaway viewer so that a document that is not on display can still be printed.
    */
   public void printDocument(CMBDocument document,
      CMBAnnotationSet annotationSet) {

      PSingleDocViewer viewer = createSingleDocViewer(document, annotationSet, "document");

      printDocument(viewer.getDocModel());
      currentLayout.getViewerComponent().requestFocus();
   }

   public void setSelectAreaRectangle(Rectangle rect)
      throws IllegalArgumentException {

      PDocView view = getSelectedView();

      // Only a full-size view holds a selection area. For any other view the call is ignored.
      if (view != null && (view instanceof PFullSizeView)) {
         ((PFullSizeView) view).setSelectAreaRectangle(rect);
      }
   }

   public Rectangle getSelectAreaRectangle() {
      PDocView view = getSelectedView();

      if (view != null && (view instanceof PFullSizeView)) {
         return ((PFullSizeView) view).getSelectAreaRectangle();
      } else {
         // An empty rectangle here makes canCopy return false in mode 112.
         return new Rectangle(0, 0, 0, 0);
      }
   }

   /**
    * Return the viewable page numbers for the document
    * 
    * @return the viewable page numbers for the document, or null if they do not
    *         exist
    * @exception CMBDocumentEngineException
    *               if the document could not be retrieved
    * @exception IOException
    *               if the document could not be retrieved
    */
   public int[] getViewablePageNumbers()
      throws CMBDocumentEngineException, IOException {

      if (getSelectedModel() == null) {
         return null;
      }

      PPageModel pageModel = (PPageModel) getSelectedModel();
      return pageModel.getViewablePageNumbers();
   }

   /**
    * Set the viewable pages for the document
    * 
    * @param _viewablePageNumbers
    *          the specific pages to mark as viewable in the document
    * @exception CMBDocumentEngineException
    *               if the document could not be retrieved
    * @exception IllegalArgumentException
    *               if _viewablePageNumbers is invalid
    * @exception IOException
    *               if the document could not be retrieved
    */
   public void setViewablePageNumbers(int[] _viewablePageNumbers) throws CMBDocumentEngineException, IllegalArgumentException, IOException {

      // Null or empty input is rejected before sorting, because elements 0 and length-1 are read
      // below.
      if (_viewablePageNumbers == null || _viewablePageNumbers.length <= 0) {
         throw new IllegalArgumentException();
      }

      PPageModel pageModel = (PPageModel) getSelectedModel();

      // Sorts the caller's array in place, so the caller sees it reordered.
      Arrays.sort(_viewablePageNumbers);

      int numPageNumbers = _viewablePageNumbers.length;

      // After sorting, checking the first and last entries bounds every entry to 1..page count.
      if (_viewablePageNumbers[0] < 1 || _viewablePageNumbers[numPageNumbers - 1] > getSelectedDocument().getPageCount()) {
         throw new IllegalArgumentException();
      }

      int[] viewablePageNumbers = null;
      Vector pageNumbers = new Vector();

      // Keeps an entry only when it differs from the next one, and the last entry is always added.
      // For example, {3,1,3,2} sorts to {1,2,3,3}, which becomes {1,2,3}.
      for (int i = 0; i < numPageNumbers - 1; i++) {
         if (_viewablePageNumbers[i] != _viewablePageNumbers[i + 1]) {
            pageNumbers.add(new Integer(_viewablePageNumbers[i]));
         }
      }

      pageNumbers.add(new Integer(_viewablePageNumbers[numPageNumbers - 1]));

      viewablePageNumbers = new int[pageNumbers.size()];

      for (int i = 0; i < pageNumbers.size(); i++) {
         viewablePageNumbers[i] = ((Integer) pageNumbers.get(i)).intValue();
      }

      pageModel.setViewablePageNumbers(viewablePageNumbers);
      // Drag and drop is re-evaluated because canDragDrop forbids it while viewable pages are set.
      setDragDropAllowed(canDragDrop());
   }

   /**
    * Unset viewable pages for the document
    * 
    * @exception IOException
    *               if the document could not be retrieved
    */
   public void unsetViewablePageNumbers() throws IOException {
      PPageModel pageModel = (PPageModel) getSelectedModel();
      pageModel.unsetViewablePageNumbers();
      // set DragDrop to its permission setting
      setDragDropAllowed(canDragDrop());
   }

   /**
    * Allowed only when page manipulation is enabled and no viewable-page restriction is set. If
    * that lookup throws, the page-manipulation setting alone decides.
    */
   boolean canDragDrop() {
      try {
         return isPageManipulationEnabled() && getViewablePageNumbers() == null;
      } catch (CMBDocumentEngineException e) {
      } catch (IOException e) {
      }
      return isPageManipulationEnabled();
   }

   void setDragDropAllowed(boolean value) {
      PSingleDocViewer viewer = getSelectedViewer();
      // Requires a selected viewer whose thumbnails view is a PThumbnailsView.
      PThumbnailsView thumbnailView = viewer
      .getThumbnailsView();
      thumbnailView.setDragDropAllowed(value);
   }

   /**
    * Check if the user can cut the current selection.
    */
   public boolean canCut() {
      String methodName = "canCut"; //$NON-NLS-1$

      if (getSelectedModel() == null) {
         return false;
      }

      // A current page number that is not positive leaves nothing to cut.
      if (getSelectedModel().getCurrentPageNumber() <= 0) {
         return false;
      }

      // Nothing can be cut in mode 112.
      if (getCurrentMode() == SELECT_AREA_MODE) {
         return false;
      }

      // Cutting is blocked while the selected document is in the print queue.
      if (isDocumentPrinting(getSelectedModel().getDocument())) {
         return false;
      }

      // A selected annotation needs its own delete right plus privileges 62 and 7 on its set. An
      // engine error is logged and counts as not allowed.
      if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         try {
            return getSelectedAnnotation().canDelete()
            && (getSelectedAnnotationSet().getPrivilege(
                  62) && getSelectedAnnotationSet()
                  .getPrivilege(
                     7));
         } catch (CMBAnnotationEngineException e) {
            ViewerLogger.logError(this, methodName, e);
            return false;
         }
      } else {
         // With no annotation selected, cutting pages needs manipulation enabled on the viewer and
         // the document, plus model privilege 2.
         return pageManipulationEnabled && getSelectedDocument() != null
         && getSelectedDocument().getCanManipulatePages()
         && getSelectedModel().getPrivilege(
               2);
      }
   }

   /**
    * Follows the branch order of canCut but checks no privileges. Returns an empty string when no
    * branch applies.
    */
   private String getCutDescription() {
      if (getSelectedModel() == null) {
         return ""; //$NON-NLS-1$
      }

      if (getCurrentMode() == SELECT_AREA_MODE) {
         return ""; //$NON-NLS-1$
      }

      if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         return PViewerUtilities.getMessage("cut.annotationInsert"); //$NON-NLS-1$
      } else if (pageManipulationEnabled && getSelectedDocument() != null
      && getSelectedDocument().getCanManipulatePages()) {
         if (getSelectedPageNumbers().length > 1) {
            return PViewerUtilities.getMessage("cut.pagesInsert"); //$NON-NLS-1$
         } else{
            return PViewerUtilities.getMessage("cut.pageInsert"); //$NON-NLS-1$
         }
      } else {
         return ""; //$NON-NLS-1$
      }
   }

   /**
    * Check if a valid object has been selected and cut from the source.
    */
   public void cut() {

      // The checks are repeated so that calling cut() directly does nothing when canCut is false.
      if (!canCut()) {
         return;
      }

      if (getCurrentMode() == SELECT_AREA_MODE) {
         return; // can't cut image
      }

      // A selected annotation takes precedence over selected pages.
      if (getSelectedAnnotation() != null) {
         cutAnnotation();
      } else {
         cutPages();
      }
   }

   public void cutAnnotation() {
      new PCutAnnotationTask(
            getSelectedModel().getTaskManager(),
            this,
            getSelectedAnnotation());
   }

   private void cutPages() {
      new PCutPagesTask(
            getSelectedModel().getTaskManager(),
            this,
            getSelectedPageNumbers());
   }

   /**
    * Check if the currently selected page can be copied or if annotations or
    * text can be selected
    */
   public boolean canCopy() {
      String methodName = "canCopy"; //$NON-NLS-1$

      if (getSelectedModel() == null) {
         return false;
      }

      if (getSelectedModel().getCurrentPageNumber() <= 0) {
         return false;
      }

      // In mode 112, copying depends only on having a non-empty selection rectangle.
      if (getCurrentMode() == SELECT_AREA_MODE) {
         return !getSelectAreaRectangle().isEmpty();
      }

      if (getCurrentMode() == SELECT_TEXT_MODE && isTextSelected() == true) {
         return true;
      }

      if (isFindActive() == true && isTextSelected() == true) {
         return true;
      }

      if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         try {
            return getSelectedAnnotationSet().getPrivilege(
                  7);
         } catch (CMBAnnotationEngineException e) {
            ViewerLogger.logError(this, methodName, e);
            return false;
         }
      } else {
         return pageManipulationEnabled && getSelectedDocument() != null
         && getSelectedDocument().getCanManipulatePages();
      }
   }

   private String getCopyDescription() {
      if (getSelectedModel() == null) {
         return ""; //$NON-NLS-1$
      }

      if (getCurrentMode() == SELECT_AREA_MODE) {
         return PViewerUtilities.getMessage("copy.areaInsert"); //$NON-NLS-1$
      }

      if (getCurrentMode() == SELECT_TEXT_MODE && isTextSelected() == true) {
         return PViewerUtilities.getMessage("copy.textInsert"); //$NON-NLS-1$
      }

      if (isFindActive() == true && isTextSelected() == true) {
         return PViewerUtilities.getMessage("copy.textInsert"); //$NON-NLS-1$
      }

      if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         return PViewerUtilities.getMessage("copy.annotationInsert"); //$NON-NLS-1$
      } else if (pageManipulationEnabled && getSelectedDocument() != null
      && getSelectedDocument().getCanManipulatePages()) {
         if (getSelectedPageNumbers().length > 1) {
            return PViewerUtilities.getMessage("copy.pagesInsert"); //$NON-NLS-1$
         } else{
            return PViewerUtilities.getMessage("copy.pageInsert"); //$NON-NLS-1$
         }
      } else {
         return ""; //$NON-NLS-1$
      }
   }

   /**
    * Copy selection to clipboard.
    */
   public void copy() throws CMBViewerException {

      if (!canCopy()) {
         return;
      }

      // The branch order must match canCopy so that the action taken is the one canCopy allowed.
      if (getCurrentMode() == SELECT_AREA_MODE) {
         copySelectedArea();
      } else if (getCurrentMode() == SELECT_TEXT_MODE && isTextSelected() == true) {
         copyText();
      } else if (isFindActive() == true && isTextSelected() == true) {
         copyText();
      } else if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         copyAnnotation();
      } else {
         copyPages();
      }
   }

   /**
    * Copy the current selection: the selected annotation in annotation mode,
    * or the selected area in image mode.
    */
   public void copySelection() throws CMBViewerException {
      // Any mode other than 111 and 112 does nothing.
      if (getCurrentMode() == ANNO_EDIT_MODE) {
         if (getSelectedAnnotation() == null) {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.invalidSelection")); //$NON-NLS-1$
         }
         copyAnnotation();
      } else if (getCurrentMode() == SELECT_AREA_MODE) {
         copySelectedArea();
      }
   }

   public void copyAnnotation() {
      new PCopyAnnotationTask(
            getSelectedModel().getTaskManager());
      try {
         // The local clipboard receives a clone, not the selected annotation object. A null owner
         // means no lostOwnership callback. On any exception, tool states are not updated.
         localClipboard.setContents(
               (Transferable) getSelectedAnnotation().clone(),
               null);
         updateToolStates();
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   void copySelectedArea() throws CMBViewerException {
      // The area goes to the system clipboard, unlike annotations, so other applications can paste
      // it. Without a full-size view, a null image is wrapped.
      Clipboard systemClipboard =
         Toolkit.getDefaultToolkit().getSystemClipboard();
      Image image = null;

      PDocView view = getSelectedView();

      if (view != null && (view instanceof PFullSizeView)) {
         image = ((PFullSizeView) view).getSubImage();
      }

      PImageSelection imageSelection = new PImageSelection(image);

      systemClipboard.setContents(imageSelection, null);
   }

   private void copyPages() {
      new PCopyPagesTask(getSelectedModel().getTaskManager(), this, getSelectedPageNumbers());
   }

   private boolean isTextSelected() {
      // The selected view must be a PFullSizeView or null. Any other view type throws
      // ClassCastException.
      PFullSizeView view = getSelectedView();

      if (view == null) {
         return false;
      }

      return view.isTextSelected();
   }

   private void copyText() {
      PFullSizeView view = getSelectedView();

      if (view != null) {
         view.copyTextToClipboard();
      }
   }

   public boolean canOcrDocument() {
      // A missing docServices is reported on the console and treated as not allowed.
      if(docServices == null) {
         System.out.println(PViewerUtilities.getMessage("DocumentViewer.docservicesNotSet"));
         return false;
      }

      if (getSelectedModel() == null) {
         return false;
      }

      if (getSelectedModel().getCurrentPageNumber() <= 0) {
         return false;
      }

      return docServices.canOcr(getSelectedDocument());
   }

   public void ocrPages(CMBDocument document, int[] pageNumbers) throws IOException, IllegalArgumentException {
      if (pageNumbers == null || pageNumbers.length <= 0) {
         throw new IllegalArgumentException();
      }

      PPageModel pageModel = (PPageModel) getSelectedModel();

      if (pageNumbers == null || pageNumbers.length <= 0) {
         throw new IllegalArgumentException();
      }

      Arrays.sort(pageNumbers);

      int numPageNumbers = pageNumbers.length;

      // The sorted first and last entries bound all pages to 1..page count of the selected
      // document.
      if (pageNumbers[0] < 1 || pageNumbers[numPageNumbers - 1] > getSelectedDocument().getPageCount()) {
         throw new IllegalArgumentException();
      }

      int[] viewablePageNumbers = null;
      Vector vpageNumbers = new Vector();

      for (int i = 0; i < numPageNumbers - 1; i++) {
         if (pageNumbers[i] != pageNumbers[i + 1]) {
            vpageNumbers.add(new Integer(pageNumbers[i]));
         }
      }

      vpageNumbers.add(new Integer(pageNumbers[numPageNumbers - 1]));

      viewablePageNumbers = new int[vpageNumbers.size()];

      for (int i = 0; i < vpageNumbers.size(); i++) {
         viewablePageNumbers[i] = ((Integer) vpageNumbers.get(i)).intValue();
      }

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      POCRQueueItem item = new POCRQueueItem(this, document, viewablePageNumbers);

      ocrQueue.put(item);
   }

   public void ocrDocument() {

      // Returns quietly when services are missing, before canOcrDocument would report the same
      // problem.
      if(docServices == null) {
         System.out.println(PViewerUtilities.getMessage("DocumentViewer.docservicesNotSet"));
         return;
      }

      if (!canOcrDocument()) {
         throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
      }

      CMBDocument document = getSelectedDocument();

      PPageModel model = (PPageModel) getSelectedModel();

      //get all pages for this document if viewable pages is not set
      int pageCount = getSelectedModel().getPageCount();

      POCRQueueItem item = null;

      //if the viewable-pages is set, OCR those pages only
      int[] pageNumbers = null;

      try {
         pageNumbers = getViewablePageNumbers();
      } catch (IOException e) {
      }

      if (pageNumbers == null) {
         item = new POCRQueueItem(this, document, null);
      } else {
         item = new POCRQueueItem(this, document, pageNumbers);
         pageCount = pageNumbers.length;
      }

      // create the OCR progress dialog
      PProgressOCRDialog ocrProgress = new PProgressOCRDialog(getOwningFrame(), pageCount, item, this);

      // The dialog is registered before the item is queued so it receives events from the start.
      addDocStateChangedListener(ocrProgress);

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // close the progress dialog once OCR of this document has completed
      model.addDocStateChangedListener(new CMBGenericDocStateChangedListener() {
         public void genericDocStateChanged(CMBGenericDocStateChangedEvent e) {
            if(e.getChangeType() == CHANGETYPE_DOCUMENT_OCR && e.getDocument() == document) {
               if(!ocrQueue.hasDocumentsOCR() &&
                  getCurrentMode() != SELECT_TEXT_MODE) {
                  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               }

               // removed after the model's dispatch loop, which does not expect its list to shrink
               final CMBGenericDocStateChangedListener completion = this;
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     model.removeDocStateChangedListener(completion);
                  }
               });
               removeDocStateChangedListener(ocrProgress);
               ocrProgress.dispose();
            }
         }
      });

      // Queued last, once the dialog and completion listener are in place.
      ocrQueue.put(item);
   }

   /**
    * Drop the ocr text from every pages of the document
    */
   public void dropOCR(CMBDocument document) throws IndexOutOfBoundsException, IOException {
      // for every page of the document
      // drop ocr

      if(docServices == null) {
         System.out.println(PViewerUtilities.getMessage("DocumentViewer.docservicesNotSet"));
         return;
      }

      // getViewer must find a viewer for this document.
      PPageModel model = (PPageModel)getViewer(document).getDocModel();

      if(model.getPageCount() <= 0) {
         throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
      }

      if(!docServices.canOcr(document)) {
         throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
      }

      // Matches the document by reference. Status type 1 stores the page's new letters and fires
      // change type 23 for that one page so its model is notified.
      CMBGenericDocOCRStatusListener listener = new CMBGenericDocOCRStatusListener() {
         public void ocrStatusChanged(CMBGenericDocOCRStatusEvent e) {
            // store the new ocrLetters in the page and notify the document's model
            // that the page has changed
            if(e.getDocument() == document && e.getStatusType() == OCRSTATUSTYPE_PAGE) {
               e.getPage().ocrLetters = e.getLetters();
               CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, e.getDocument(), new int[] {e.getPage().getPageNumber()}, CHANGETYPE_PAGE_OCR);
               getViewer(e.getDocument()).getDocModel().fireDocStateChangedEvent(event);
            }
         }
      };

      // Page numbers are 1-based, so 5 pages request pages 1 through 5.
      for(int i = 0; i < model.getPageCount(); i++) {
         CMBPage p = document.getPage(i + 1);
         docServices.dropOcrPage(p, listener);
      }
   }

    /**
     * Drops the OCR results of the given pages of the document.
     * 
     * @param pageNumbers
     *            an array of page numbers whose OCR results are dropped
     * @throws IOException
     * @throws IllegalArgumentException
     *             if no page numbers are given or a page number is out of
     *             range
     */

    void dropOCRPages(CMBDocument document, int[] pageNumbers)
            throws IOException, IllegalArgumentException {
        if (pageNumbers == null || pageNumbers.length <= 0)
            throw new IllegalArgumentException();

        final PPageModel pageModel = (PPageModel) getSelectedModel();
        if (pageNumbers == null || pageNumbers.length <= 0) {
            throw new IllegalArgumentException();
        } else {
            // Sorts the caller's array in place. After sorting, the first and last elements are
            // the minimum and maximum, so checking only those two bounds every number. The upper
            // bound is the selected document's page count.
            Arrays.sort(pageNumbers);
            int numPageNumbers = pageNumbers.length;
            if (pageNumbers[0] < 1
                    || pageNumbers[numPageNumbers - 1] > getSelectedDocument()
                            .getPageCount())
                throw new IllegalArgumentException();
        }
        int[] viewablePageNumbers = null;
        // Ensure there are no duplicate page numbers
        Vector vpageNumbers = new Vector();
        // Relies on the sort above, which puts equal numbers next to each other. Only the last of
        // each run is kept: {5,2,5,3} sorts to {2,3,5,5}, and this loop adds 2 and 3.
        for (int i = 0; i < pageNumbers.length - 1; i++) {
            if (pageNumbers[i] != pageNumbers[i + 1])
                vpageNumbers.add(new Integer(pageNumbers[i]));
        }
        // The loop stops one short, so the final number is always added. The earlier check
        // guarantees the array has at least one element. Continuing the example, 5 is added,
        // giving {2,3,5}.
        vpageNumbers.add(new Integer(pageNumbers[pageNumbers.length - 1]));
        viewablePageNumbers = new int[vpageNumbers.size()];
        for (int i = 0; i < vpageNumbers.size(); i++) {
            viewablePageNumbers[i] = ((Integer) vpageNumbers.get(i))
                    .intValue();
        }
        // this is the listener we will pass to OCR Services that is
        // interested in being notified on OCRs status
        CMBGenericDocOCRStatusListener listener = new CMBGenericDocOCRStatusListener() {
            // One listener is shared by every page dropped below. It acts only on events for this
            // document with status type 1. It stores the letters on the page and fires a state
            // change (code 23) for that single page through the document's own model.
            public void ocrStatusChanged(CMBGenericDocOCRStatusEvent e) {
                if (e.getDocument() == document
                        && e.getStatusType() == OCRSTATUSTYPE_PAGE) {
                    e.getPage().ocrLetters = e.getLetters();
                    CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(
                            this, e.getDocument(),
                            new int[] {
                                    e.getPage()
                                            .getPageNumber() },
                            CHANGETYPE_PAGE_OCR);
                    CMBGenericDocViewer.this.getViewer(e.getDocument())
                            .getDocModel().fireDocStateChangedEvent(
                                    event);
                }
            }
        };
        for (int i = 0; i < viewablePageNumbers.length; i++) {
            CMBPage p = document.getPage(viewablePageNumbers[i]);
            docServices.dropOcrPage(p, listener);
        }
        return;

    }

    /**
     * Queues the given document for OCR.
     * 
     * @throws CMBViewerException
     *             if the document has no pages or cannot be OCR'd
     */
    public void ocrDocument(CMBDocument document) {
        // A missing docServices is only printed and the method returns. Empty documents and
        // documents that cannot be OCR'd throw instead.
        if (docServices == null) {
            System.out.println(PViewerUtilities
                    .getMessage("DocumentViewer.docservicesNotSet"));
            return;
        }
        PSingleDocViewer docViewer = getViewer(document);
        PPageModel model = (PPageModel) docViewer.getDocModel();
        if (model.getPageCount() <= 0) {
            throw new CMBViewerException(
                    PViewerUtilities
                            .getMessage("DocumentViewer.operationNotValid"));
        } else {
            if (!docServices.canOcr(document)) {
                throw new CMBViewerException(
                        PViewerUtilities
                                .getMessage("DocumentViewer.operationNotValid"));
            } else {
                // The queue item carries no third argument. The work is done later by the queue,
                // not in this call.
                POCRQueueItem item = new POCRQueueItem(this, document,
                        null);
                ocrQueue.put(item);
            }
        }
    }

    /**
     * Cancels OCR service on the specified document
     */
    void cancelOCR(CMBDocument document) {
        // The same message is printed when the document cannot be OCR'd.
        if (docServices == null || docServices.canOcr(document) == false) {
            System.out.println(PViewerUtilities
                    .getMessage("DocumentViewer.docservicesNotSet"));
            return;
        }
        docServices.cancelOCR(document);
        return;
    }

    // ////////////////////////////////////////////
    // Selecting text
    // ////////////////////////////////////////////

    /**
     * Puts the viewer into "select text" mode. The text of the current page is
     * extracted or OCR'd if it is not yet available.
     * 
     * @see #setCurrentMode(int)
     * 
     */
    public void selectText() {
        if (!canSelectText())
            throw new CMBViewerException(
                    PViewerUtilities
                            .getMessage("DocumentViewer.operationNotValid"));
        setCurrentMode(SELECT_TEXT_MODE);
        setCursor(Cursor
                .getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (canExtractText()) {
            try {
                CMBPage page = getSelectedDocument().getPage(
                        getCurrentPageNumber());
                if (page != null && page.letters == null) {
                    // The OCR queue listener is added before _ocrPage runs, so it is in place for
                    // any result that call produces. The wait cursor set above stays until then.
                    // When the page already has letters, the select-text cursor is set right away.
                    ocrQueue
                            .addListenerForSelectTextAction(this, page);

                } else {
                    setCursor("select_text");
                }
                _ocrPage(page);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The client property "Document.ocr" must be set to a Boolean. If it is absent,
            // unboxing the null throws a NullPointerException.
            boolean ocrDoc = ((Boolean) getClientProperty("Document.ocr"))
                    .booleanValue();
            // add listener for select text action
            if (ocrDoc && getSelectedDocument().isOCRValid() == false) {
                ocrQueue.addListenerForSelectTextAction(this,
                        getSelectedDocument());
                ocrDocument();
            } else {
                try {
                    CMBPage page = getSelectedDocument().getPage(
                            getCurrentPageNumber());
                    // The OCR path checks ocrLetters, while the extraction path above checks
                    // letters.
                    if (page != null && page.ocrLetters == null) {
                        ocrQueue.addListenerForSelectTextAction(this,
                                page);
                    } else {
                        setCursor("select_text");
                    }
                    _ocrPage(page);
                } catch (IndexOutOfBoundsException e) {
                } catch (IOException e) {
                }

            }
        }
    }

    /**
     * Indicates the current ability to select text on the current page.
     * 
     * @return <code>true</code> if the current page's text can be selected;
     *         otherwise, <code>false</code>.
     * 
     * @see #selectText()
     */
    public boolean canSelectText() {
        // select text is only supported in the tabbed layout
        if (!(currentLayout instanceof PTabbedViewerLayout)) {
            return false;
        }
        PDocModel docModel = getSelectedModel();
        // A current page number of 0 or less means the document has no pages.
        boolean isDocNonEmpty = docModel != null
                && docModel.getCurrentPageNumber() > 0;
        return isDocNonEmpty && (canOcrDocument() || canExtractText());
    }

    // ////////////////////////////////////////////
    // Edit methods
    // ////////////////////////////////////////////

    /**
     * Indicates the current ability to paste the contents of the clipboard to
     * the document.
     * 
     * @return <code>true</code> if the contents of the clipboard can be pasted
     *         to the document; otherwise, <code>false</code>.
     * 
     * @see #paste()
     */
    public boolean canPaste() {
        // Used only as the method name for error logging.
        String methodName = "canPaste";
        Transferable clipContents = localClipboard.getContents(this);
        // An empty clipboard, no selected model, mode 112, or a printing document all rule out
        // pasting before the content type is checked.
        if (clipContents == null)
            return false;
        // Match with current Doc
        if (getSelectedModel() == null)
            return false;
        PDocModel model = getSelectedModel();
        // Check cannot paste into rectangle selection mode
        if (getCurrentMode() == SELECT_AREA_MODE)
            return false;
        if (isDocumentPrinting(getSelectedModel().getDocument()))
            return false;
        // If annotation
        if (clipContents instanceof CMBPageAnnotation) {
            try {
                // Pasting an annotation needs at least one page, a selected annotation set, and
                // privilege 8 on that set.
                return (model != null && model.getPageCount() > 0
                        && getSelectedAnnotationSet() != null && getSelectedAnnotationSet()
                        .getPrivilege(8));
            } catch (CMBAnnotationEngineException e) {
                ViewerLogger.logError(this, methodName, e);
                return false;
            }
        }
        // If pages
        else if (clipContents instanceof PClippedPages) {
            CMBDocument srcDoc = ((PClippedPages) clipContents).getClipDocument();
            CMBDocumentEngine engine = srcDoc.getEngine();
            int srcPageCount = ((PClippedPages) clipContents).getPageCount();
            // The write check uses the source document's engine, which must be able to convert
            // from the source MIME type to the target one. The model must also accept srcPageCount
            // more pages.
            return (pageManipulationEnabled
                    && getSelectedDocument().getCanManipulatePages()
                    && model != null
                    && model.getPrivilege(PRIVILEGE_ADD_PAGES)
                    && getSelectedModel().canPastePages(srcPageCount) && engine
                    .canWriteDocument(srcDoc.getMimeType(),
                            getSelectedDocument().getMimeType()));
        }
        return false;
    }

    /**
     * Returns a string describing what will be pasted via Edit->Paste
     */
    private String getPasteDescription() {
        // Mirrors the branches of paste() but not the permission checks. An empty string means
        // there is no paste label.
        Transferable clipContents = localClipboard.getContents(this);
        if (clipContents == null) {
            return "";
        } else if (getCurrentMode() == SELECT_AREA_MODE) {
            return "";
        } else if (clipContents instanceof CMBPageAnnotation) {
            return PViewerUtilities
                    .getMessage("paste.annotationInsert");
        } else if (clipContents instanceof PClippedPages) {
            if (((PClippedPages) clipContents).getPageCount() == 1)
                return PViewerUtilities.getMessage("paste.pageInsert");
            else
                return PViewerUtilities.getMessage("paste.pagesInsert");
        } else
            return "";
    }

    /**
     * Pastes the contents of the clipboard to the currently selected document
     */
    public void paste() {
        paste(null, getCurrentPageNumber());
    }

    /**
     * Used when paste command is entered from the keyboard
     */
    void paste(Point point, int pageNumber) {
        if (canPaste()) { // Determine what we can paste
            Transferable clipContents = localClipboard.getContents(this);
            if (clipContents == null) {
                return;
            } else if (getCurrentMode() == SELECT_AREA_MODE) {
                return;
            } else if (clipContents instanceof CMBPageAnnotation) {
                pasteAnnotation(point, pageNumber);
            } else {
                // Pages are pasted at the current page. The point and pageNumber arguments apply
                // only to annotations.
                pastePages();
            }
        }
    }

    /**
     * Pastes the annotation in the clipboard to the currently selected document
     * 
     * @see #canPaste()
     */
    public void pasteAnnotation() {
        new PPasteAnnotationTask(getSelectedModel().getTaskManager(),
                this);
    }

    /**
     * Pastes at the given point and page, as used for keyboard paste.
     */
    void pasteAnnotation(Point p, int pageNumber) {
        new PPasteAnnotationTask(getSelectedModel().getTaskManager(),
                this, p, pageNumber);
    }

    /**
     * Pastes the pages in the clipboard to the currently selected document
     */
    private void pastePages() {
        new PPastePagesTask(getSelectedModel().getTaskManager(),
                this, getCurrentPageNumber());
    }

    /**
     * Called when the clipboard lost ownership; nothing is done.
     * 
     * @param parClipboard
     *            the clipboard
     * @param parTransferable
     *            the <code>Transferable</code> instance transferred
     */
    public void lostOwnership(Clipboard parClipboard,
            Transferable parTransferable) {
    }

    /**
     * Indicates the current ability to delete either a selected area, a page,
     * multiple pages, or an annotation from the currently selected document.
     * 
     * @return <code>true</code> if something can be deleted from the currently
     *         selected document; otherwise, <code>false</code>.
     * 
     * @see #delete()
     */
    public boolean canDelete() {
        String methodName = "canDelete";
        if (getSelectedModel() == null)
            return false;
        // Nothing to delete if no pages exist
        if (getSelectedModel().getCurrentPageNumber() <= 0)
            return false;
        // In mode 112, delete removes the selected area. That needs page manipulation, privilege 8
        // on the model, and redaction support, and it is decided before the printing and
        // annotation checks.
        if (getCurrentMode() == SELECT_AREA_MODE) {
            PDocModel model = getSelectedModel();
            if (model == null)
                return false;
            return (pageManipulationEnabled
                    && getSelectedDocument() != null
                    && getSelectedDocument().getCanManipulatePages()
                    && getSelectedModel().getPrivilege(PRIVILEGE_REDACT_PAGE) && ((PPageModel) getSelectedModel())
                    .canRedact());
        }
        if (isDocumentPrinting(getSelectedModel().getDocument()))
            return false;
        // A selected annotation takes precedence over pages. Deleting it needs the annotation's
        // own canDelete and privileges 62 and 7 on its set.
        if (getAnnotationServices() != null
                && getSelectedAnnotation() != null) {
            try {
                return getSelectedAnnotation().canDelete()
                        && getSelectedAnnotationSet()
                                .getPrivilege(62)
                        && getSelectedAnnotationSet()
                                .getPrivilege(7);
            } catch (CMBAnnotationEngineException e) {
                ViewerLogger.logError(this, methodName, e);
                return false;
            }
        }
        PDocModel model = getSelectedModel();
        if (model == null) {
            return false;
        }
        // Deleting pages needs privilege 2, and the model must allow deleting as many pages as are
        // selected.
        return (pageManipulationEnabled
                && getSelectedDocument() != null
                && getSelectedDocument().getCanManipulatePages()
                && getSelectedModel().getPrivilege(PRIVILEGE_DELETE_PAGES) && getSelectedModel()
                .canDeletePages(getSelectedPageNumbers().length));
    }

    /**
     * Returns the string that will be used for the Delete command
     */
    private String getDeleteDescription() {
        if (getSelectedModel() == null) {
            return "";
        }
        // Follows the same order as delete(): area, then annotation, then pages. This keeps the
        // label matching the action actually taken.
        if (getCurrentMode() == SELECT_AREA_MODE) {
            if (pageManipulationEnabled
                    && getSelectedDocument().getCanManipulatePages()
                    && getSelectedModel().getPrivilege(PRIVILEGE_REDACT_PAGE)
                    && ((PPageModel) getSelectedModel()).canRedact()) {
                return PViewerUtilities.getMessage("delete.selectedArea");
            }
            return "";
        }
        if (getAnnotationServices() != null
                && getSelectedAnnotation() != null) {
            return PViewerUtilities
                    .getMessage("delete.annotationInsert");
        }
        if (pageManipulationEnabled
                && getSelectedDocument() != null
                && getSelectedDocument().getCanManipulatePages()) {
            if (getSelectedPageNumbers().length > 1) {
                return PViewerUtilities
                        .getMessage("delete.pagesInsert");
            }
            return PViewerUtilities.getMessage("delete.pageInsert");
        }
        return "";
    }

    /**
     * Deletes either the selected area, the current page, multiple pages, or a
     * selected annotation from the currently selected document.
     * 
     * @see #canDelete()
     */
    public void delete() {
        String methodName = "delete";
        if (canDelete()) {
            // The order is area, then annotation, then pages. An annotation engine failure is
            // logged and not rethrown, so the caller cannot tell that nothing was deleted.
            if (getCurrentMode() == SELECT_AREA_MODE) {
                deleteSelectedArea();
            } else {
                if (getSelectedAnnotation() != null) {
                    try {
                        deleteSelectedAnnotation();
                    } catch (CMBAnnotationEngineException e) {
                        ViewerLogger.logError(this, methodName, e);
                    }
                } else {
                    deletePages();
                }
            }
        }
    }

    private void deletePages() {
        if (confirmPageDelete) {
            int[] selectedPageNumbers = getSelectedPageNumbers();
            // A single page shows its page number in the message. Several pages show only their
            // count.
            int option = POptionPane.showConfirmDialog(this,
                    selectedPageNumbers.length == 1 ? PViewerUtilities
                            .getMessage(
                                    "DocumentViewer.deletePageConfirmationMessage",
                                    new String[] { String
                                            .valueOf(selectedPageNumbers[0]) })
                            : PViewerUtilities
                                    .getMessage(
                                            "DocumentViewer.deletePagesConfirmationMessage",
                                            new String[] { String
                                                    .valueOf(selectedPageNumbers.length) }),
                    PViewerUtilities
                            .getMessage("DocumentViewer.deletePagesConfirmationTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null);
            // Only OK continues. Cancel, closing the dialog, or any other value leaves the pages
            // untouched.
            switch (option) {
              case JOptionPane.OK_OPTION:
                  break;
              case JOptionPane.CANCEL_OPTION:
              case JOptionPane.CLOSED_OPTION:
              default:
                  return;
            }
        }
        // The task is only constructed here, and no reference to it is kept.
        new PDeletePagesTask(getSelectedModel().getTaskManager(),
                this, getSelectedPageNumbers());
    }

    private void deleteSelectedArea() {
        Rectangle r = getSelectAreaRectangle();
        CMBPage page = ((PPageModel) getSelectedModel())
                .getPage(getCurrentPageNumber());
        // Converts the screen selection into page units: s = pageResolution / (scale *
        // displayResolution). For example, at scale 0.5 with a 300 dpi page shown at 100 dpi, s =
        // 2 * 3 = 6, so a selection starting at screen x = 50 starts at page x = 300.
        final double s = 1. / getSelectedModel().getScale()
                * page.getPageResolution()
                / getSelectedDocument().getDisplayResolution();
        // The int casts truncate toward zero, so fractional edges are dropped, not rounded.
        Rectangle rPage = new Rectangle((int) (r.x * s), (int) (r.y * s),
                (int) (r.width * s), (int) (r.height * s));
        new PDeleteSelectedAreaTask(getSelectedModel().getTaskManager(), this,
                getCurrentPageNumber(), rPage);
    }

    /**
     * Returns the privilege associated with the specified document. This
     * determines whether operations such as inserting pages into the document
     * are possible.
     */
    public boolean getPrivilege(CMBDocument document, int privilege) {
        // Privilege 1 (create document) is viewer-wide. It is answered before any viewer lookup,
        // and the document argument is ignored.
        if (privilege == 1)
            return createDocumentPrivilege;
        PSingleDocViewer viewer = getViewer(document);
        if (viewer.getDocModel() instanceof PPageModel) {
            PPageModel model = (PPageModel) viewer.getDocModel();
            return model.getPrivilege(privilege);
        }
        // Models other than PPageModel grant no privileges.
        return false;
    }

    /**
     * Sets the privilege associated with the specified document. This
     * determines whether operations such as inserting pages into the document
     * are possible.
     */
    public void setPrivilege(CMBDocument document, int privilege,
            boolean enable) {
        // Privilege 1 sets the viewer-wide flag and ignores the document.
        if (privilege == 1) {
            createDocumentPrivilege = enable;
        } else {
            PSingleDocViewer viewer = getViewer(document);
            if (viewer != null
                    && viewer.getDocModel() instanceof PPageModel) {
                PPageModel model = (PPageModel) viewer.getDocModel();
                model.setPrivilege(privilege, enable);
                // For privilege 4, permanent rotation of the annotation set is turned on only when
                // the privilege is enabled, page manipulation is on, and the document allows page
                // manipulation. In every other case it is turned off.
                if (privilege == 4) {
                    if (model.getAnnotationSet() != null) {
                        if (enable && pageManipulationEnabled
                                && document.getCanManipulatePages()) {
                            model.getAnnotationSet()
                                    .setPermanentlyRotating(true);
                        } else {
                            model.getAnnotationSet()
                                    .setPermanentlyRotating(false);
                        }
                    }
                }
            }
        }

        // update the toolbar and menubar to reflect the privilege change
        updateToolStates();
    }

    /**
     * Sets whether all page manipulation operations (i.e. insert, delete etc.)
     * are enabled. The initial state is <b>false</b>.
     * 
     * @param enable
     *            whether page manipulation is enabled
     */
    public void setPageManipulationEnabled(boolean enable) {
        pageManipulationEnabled = enable;
        updateToolStates();
    }

    /**
     * Returns whether all page manipulation operations (i.e. insert, delete
     * etc.) are enabled.
     */
    public boolean isPageManipulationEnabled() {
        return pageManipulationEnabled;
    }

    /**
     * Returns the privilege associated with the specified document, as
     * {@link #getPrivilege(CMBDocument, int)} does.
     * 
     * @param document
     */
    public boolean getPageManipulationPrivilege(CMBDocument document,
            int privilege) {
        return getPrivilege(document, privilege);
    }

    /**
     * Sets the privilege associated with the specified document, as
     * {@link #setPrivilege(CMBDocument, int, boolean)} does.
     * 
     * @param enable
     *            whether to permit manipulation
     */
    public void setPageManipulationPrivilege(CMBDocument document,
            int privilege, boolean enable) {
        setPrivilege(document, privilege, enable);
    }

    /**
     * Returns <b>true</b> if multiple pages can be selected for the current
     * document.
     */
    public boolean isMultiplePageSelectionEnabled() {
        return multiplePageSelectionEnabled;
    }

    /**
     * Sets whether multiple pages can be selected for the current document.
     * The initial state is <b>false</b>.
     * 
     * @param multiplePageSelectionEnabled
     *            whether multiple pages can be selected for the current
     *            document
     */
    public void setMultiplePageSelectionEnabled(
            boolean multiplePageSelectionEnabled) {
        this.multiplePageSelectionEnabled = multiplePageSelectionEnabled;
    }

    /**
     * Returns an array of page numbers identifying the pages that are selected
     * in the viewer.
     * 
     * @return the an array of page numbers identifying the pages that are
     *         selected in the viewer
     */
    public int[] getSelectedPageNumbers() {
        // Only page models have page selection. Other models throw UnsupportedOperationException.
        if (!(getSelectedModel() instanceof PPageModel))
            throw new UnsupportedOperationException();
        return ((PPageModel) getSelectedModel()).getSelectedPages();
    }

    /**
     * Selects the specified pages in the currently selected document
     * 
     * @param pages
     *            the pages to select
     */
    public void setSelectedPageNumbers(int[] pages)
            throws IllegalArgumentException {
        if (!(getSelectedModel() instanceof PPageModel))
            throw new UnsupportedOperationException();
        ((PPageModel) getSelectedModel()).setSelectedPages(pages);
    }

    /**
     * Selects all of the viewable pages in the current document.
     */
    void selectAllPages() {
        // check for paged viewing state before we select
        try {
            int[] viewablePages = getViewablePageNumbers();
            if (viewablePages != null) {
                setSelectedPageNumbers(viewablePages);
            } else {
                // viewablePages == null, therefore we know we can view all
                // pages and we don't have to test
                int pageCount = getPageCount();
                // Page numbers are 1-based. For example, a count of 3 gives {1,2,3}, and a count
                // of 0 gives an empty selection.
                int pages[] = new int[pageCount];
                for (int i = 1; i <= pageCount; i++)
                    pages[i - 1] = i;
                setSelectedPageNumbers(pages);
            }
        } catch (IOException e) {

        }
    }

    /**
     * Deselects all pages in the current document
     */
    void deselectAll() {
        // An empty array clears the selection.
        int pages[] = new int[0];
        setSelectedPageNumbers(pages);
    }

    /**
     * Indicates whether any pages are currently not selected. If
     * multiple pages cannot be selected a "select all pages" command doesn't
     * make sense
     * 
     * @return true is "select all pages" command can be activated.
     */
    boolean canSelectAllPages() {
        if (!isMultiplePageSelectionEnabled())
            return false;
        if (getSelectedModel() == null
                || !(getSelectedModel() instanceof PPageModel))
            return false;
        // True while at least one page is unselected, that is, when the selected count differs
        // from the page count.
        return ((PPageModel) getSelectedModel()).getSelectedPages().length != getSelectedModel()
                .getPageCount();
    }

    /**
     * Indicates whether an annotation or more than one page is currently
     * selected
     * 
     * @return true is "deselect all" command can be activated.
     */
    boolean canDeselectAll() {
        if (getAnnotationServices() != null
                && getSelectedAnnotation() != null) {
            return true;
        }
        if (getSelectedModel() == null
                || !(getSelectedModel() instanceof PPageModel))
            return false;
        // A single selected page does not count as something to deselect.
        return ((PPageModel) getSelectedModel()).getSelectedPages().length > 1;
    }

    /**
     * Gets the MIME type that will be used when a new document is created.
     * 
     * @return the MIME type of new documents
     */
    public String getNewDocumentMimetype() {
        return newDocumentMimetype;
    }

    /**
     * Sets the MIME type of new documents that will be created.
     * 
     * @param mimetype
     *            the MIME type of new documents
     */
    public void setNewDocumentMimetype(String mimetype) {
        newDocumentMimetype = mimetype;
    }

    /**
     * Indicates whether the user can invoke the create new document function
     */
    public boolean canCreateDocument() {

        // Requires both page manipulation and the viewer-wide create privilege (privilege 1).
        if (isPageManipulationEnabled() && createDocumentPrivilege)
            return true;
        else
            return false;
    }

    /**
     * Creates a new document of the type set via setNewDocumentMimetype and
     * shows it in the viewer.
     * 
     * @return the newly created document, or null if documents cannot be
     *         created
     */
    public CMBDocument createDocument() throws CMBDocumentEngineException, CMBAnnotationEngineException
    {
        String methodName = "createDocument";
        // Returns null, not an exception, when creation is not allowed.
        if (!canCreateDocument())
            return null;
        String mimetype = getNewDocumentMimetype();
        String annotationtype = configProperties
                .getProperty("NewDocument.annotationtype");
        CMBDocument document = getDocServices().createDocument(
                mimetype);
        // A null document from the services is returned without being shown.
        if (document != null) {
            int position = document.getAnnotationPosition();
            CMBAnnotationSet annotationSet = null;
            // A failure to load the annotation class is logged, and the document is still shown,
            // with a null annotation set.
            try {
                annotationSet = loadAnnotations(null, annotationtype,
                        position, 1, 0);
            } catch (ClassNotFoundException e) {
                ViewerLogger.logError(this, methodName, e);
            } catch (IllegalAccessException e) {
                ViewerLogger.logError(this, methodName, e);
            } catch (InstantiationException e) {
                ViewerLogger.logError(this, methodName, e);
            }
            showDocument(document, annotationSet,
                    PViewerUtilities.getMessage(
                            "DocumentViewer.NewDocument"));
        }
        return document;
    }

    /**
     * Sets the name of the document
     * 
     * @param document
     *            the document to change
     * @param docName
     *            the desired name of the document
     */
    public void setDocName(CMBDocument document, String docName) {
        PSingleDocViewer viewer = getViewer(document);
        // Throws IllegalArgumentException when no open viewer shows the document.
        if (viewer == null)
            throw new IllegalArgumentException();

        viewer.getDocModel().setDocName(docName);
        currentLayout.setDocName(document, docName);
        // The tab indicator is refreshed only for documents already viewed. The client property
        // "Appearance.tab.indicate" must hold a Boolean.
        if (hasDocumentBeenViewed(document)) {
            boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate"))
                    .booleanValue();
            currentLayout.indicateDocument(document, indicate);
        }
    }

    /**
     * Returns the name of the document that is in the viewer.
     * 
     * @return the name of the document in the viewer
     */
    public String getDocName(CMBDocument document)
    {
        PSingleDocViewer viewer = getViewer(document);
        if (viewer == null)
            throw new IllegalArgumentException();
        return viewer.getDocModel().getDocName();
    }

    /**
     * Checks whether the current document is viewed or not.
     * 
     * @return the true if the document has been viewed otherwise return false
     */
    public boolean hasDocumentBeenViewed(CMBDocument document) {
        // Throws IllegalArgumentException when no documents are open at all, or when the document
        // is not open.
        if (activeViewers.size() == 0)
            throw new IllegalArgumentException();

        PSingleDocViewer viewer = getViewer(document);
        if (viewer == null)
            throw new IllegalArgumentException();

        // Assumes the document's model is a PPageModel.
        PPageModel docModel = (PPageModel) viewer.getDocModel();
        return docModel.isViewed();
    }

    /**
     * Set Document Viewed to a given value
     * 
     * @param viewed
     */
    public void setDocumentViewed(CMBDocument document, boolean viewed) {
        if (activeViewers.size() == 0)
            throw new IllegalArgumentException();

        PSingleDocViewer viewer = getViewer(document);
        if (viewer == null)
            throw new IllegalArgumentException();

        PPageModel docModel = ((PPageModel) viewer.getDocModel());
        docModel.setViewed(viewed);
        // indicate the document state in the layout
        boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate"))
                .booleanValue();
        currentLayout.indicateDocument(document, indicate);
        // Only the selected document re-runs checkToIndicateDocument.
        if (getSelectedDocument().equals(document))
            checkToIndicateDocument();
    }

    // *****************************************************************
    // UTILITY METHODS
    // *****************************************************************
    /**
     * Gets the document services for this viewer component. This method is for
     * use by internal classes only.
     */
    CMBStreamingDocServices getDocServices() {
        return docServices;
    }

    /**
     * Gets the annotations services for this viewer component. This method is
     * for use by internal classes only.
     */
    CMBAnnotationServices getAnnotationServices() {
        return annoServices;
    }

    /**
     * Gets the page popup menu displayed in the viewer. This method is for use
     * by internal classes only.
     */
    JPopupMenu getPagePopupMenu() {
        return pagePopupMenu;
    }

    /**
     * Gets the popup menu displayed in the thumbnail view. This method is for
     * use by internal classes only.
     */
    JPopupMenu getThumbPopupMenu() {
        return thumbPopupMenu;
    }

    /**
     * @param dialog
     *            the dialog being displayed
     */
    void setDialogDisplayed(JDialog dialog) {
        dialogDisplayed = dialog;
    }

    /**
     * Clears the system preferences of this package and imports new ones from
     * the given stream, which is closed afterwards.
     */
    public static void importSystemPreferences(InputStream is)
            throws IOException, InvalidPreferencesFormatException {
        Preferences systemPrefs = Preferences.systemNodeForPackage(CMBGenericDocViewer.class);
        try {
            // Clears only this package's system node. A failure to clear is printed, and the
            // import still goes ahead.
            systemPrefs.clear();
        } catch (BackingStoreException e) {
            System.out.println(PViewerUtilities.getMessage("preference.backingStoreException"));
        }
        // Imports into whatever nodes the XML stream names, which need not be this package's node.
        Preferences.importPreferences(is);
        // The stream is closed here, so callers must not reuse it.
        is.close();
    }

    /**
     * Loads the user preferences into the Preferences registry.
     * The input stream *is* closed after import by this method!
     */
    public static void importUserPreferences(InputStream is)
            throws IOException, InvalidPreferencesFormatException {
        Preferences userPrefs = Preferences.userNodeForPackage(CMBGenericDocViewer.class);
        try {
            // If clearing fails, a message is printed and the import still runs, so old keys may
            // remain beside the imported ones.
            userPrefs.clear();
        } catch (BackingStoreException e) {
            System.out.println(PViewerUtilities.getMessage("preference.backingStoreException"));
        }
        Preferences.importPreferences(is);
        // The stream is closed only when the import succeeds. If importPreferences throws, it is
        // left open for the caller.
        is.close();
    }

    public void exportSystemPreferences(OutputStream os) throws IOException, BackingStoreException, IllegalStateException {
        Preferences systemPrefs = Preferences.systemNodeForPackage(CMBGenericDocViewer.class);
        systemPrefs.exportNode(os);
    }

    public void exportUserPreferences(OutputStream os) throws IOException, BackingStoreException, IllegalStateException {
        // Values from the preference sets are written into the user node first, so the export
        // includes unsaved changes. The system export writes the stored node as it is.
        updateUserPreferencesFromPreferenceSets();
        Preferences userPrefs = Preferences.userNodeForPackage(CMBGenericDocViewer.class);
        userPrefs.exportNode(os);
    }

    /* package */    Properties getSystemProperties() {
        // This returns the live object, not a copy.
        return systemProperties;
    }

    private Properties getSystemProperties(Properties defaults) {
        // The result falls back to defaults for any key not stored in the system node. "Unknown"
        // is used only if a key disappears between keys() and get(). On a backing store failure,
        // the keys copied so far are returned.
        Properties properties = new Properties(defaults);
        if (systemPrefs == null) {
            return properties;
        }
        try {
            String[] keys = systemPrefs.keys();
            int n = keys.length;
            for (int i = 0; i < n; i++) {
                String name = keys[i];
                String value = systemPrefs.get(name, "Unknown");
                properties.put(name, value);
            }
        } catch (BackingStoreException e) {
            System.out.println(PViewerUtilities.getMessage("preference.backingStoreException"));
        }
        return properties;
    }

    /* package */    Properties getUserProperties(Properties defaults) {
        // Stored user values override defaults, and other keys fall back to them. With no user
        // node, the defaults alone are returned.
        Properties properties = new Properties(defaults);
        if (userPrefs == null) {
            ViewerLogger.logDebug(this, "getUserProperties", properties.toString());
            return properties;
        }
        try {
            String[] keys = userPrefs.keys();
            int n = keys.length;
            for (int i = 0; i < n; i++) {
                String name = keys[i];
                String value = userPrefs.get(name, "Unknown");
                properties.put(name, value);
            }
        } catch (BackingStoreException e) {
            System.out.println(PViewerUtilities.getMessage("preference.backingStoreException"));
        }
        ViewerLogger.logDebug(this, "getUserProperties", properties.toString());
        return properties;
    }

    public Properties getConfigProperties() {
        return configProperties;
    }

    public void setConfigProperties(Properties properties) {
        // The caller's object is kept, not copied, so later changes to it are seen by the viewer.
        configProperties = properties;
        updateViewerFromProperties(false);
    }

    /* package */
    void updateUserPreferencesFromProperties(Properties properties) {
        if (properties == null || userPrefs == null) return;
        // propertyNames also lists keys reached through the defaults chain, so default values are
        // written into the user node as well.
        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            userPrefs.put(name, properties.getProperty(name));
        }
    }

    /* package */
    void updateSystemPreferencesFromProperties(Properties properties, boolean override) {
        // Writes happen only when the system node exists and write access was granted.
        if (systemPrefs == null || properties == null || systemPrefsUpdateAccess == false) return;

        // Only the listed preference keys and the toolbar keys below are copied. Any other key in
        // properties is ignored.
        for (int i = 0; i < PPreferenceSet.preferenceKeys.length; i++) {
            String key = PPreferenceSet.preferenceKeys[i];
            if (properties.containsKey(key)) {
                // With override false, only keys missing from the system node are written and
                // existing system values are kept. With override true, every matching key is
                // written.
                if (!keyExists(systemPrefs, key)
                        || (keyExists(systemPrefs, key) && override)) {
                    systemPrefs.put(key, properties.getProperty(key));
                }
            }
        }
        // Toolbars is a comma-separated list. For "Main,Annotation" the keys copied are
        // Main.position, Main.show, Annotation.position and Annotation.show. Tokens are not
        // trimmed, so "Main, Annotation" looks up " Annotation.position".
        String names = properties.getProperty("Toolbars");
        if (names != null) {
            StringTokenizer tok = new StringTokenizer(names, ",");
            while (tok.hasMoreTokens()) {
                String name = tok.nextToken();
                String key = name + ".position";
                if (properties.containsKey(key)) {
                    if (!keyExists(systemPrefs, key)
                            || (keyExists(systemPrefs, key) && override)) {
                        systemPrefs.put(key, properties.getProperty(key));
                    }
                }
                key = name + ".show";
                if (properties.containsKey(key)) {
                    if (!keyExists(systemPrefs, key)
                            || (keyExists(systemPrefs, key) && override)) {
                        systemPrefs.put(key, properties.getProperty(key));
                    }
                }
            }
        }
    }

    public boolean haveUserPreferencesChanged() throws BackingStoreException {
        Properties userProperties = new Properties();
        // Sets are visited in preorder. When two sets export the same name, the later set's value
        // wins.
        for (Enumeration en = getPreferenceSets().preorderEnumeration(); en.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            if (node.getUserObject() instanceof CMBPreferenceSet) {
                CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
                Properties psProperties = ps.exportAction();
                if (psProperties != null) {
                    Enumeration names = psProperties.propertyNames();
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        userProperties.setProperty(name, psProperties.getProperty(name));
                    }
                }
            }
        }
        // compare user properties with starting user properties
        Enumeration names = userProperties.propertyNames();
        while (names.hasMoreElements()) {
            String propName = (String) names.nextElement();
            String propValue = userProperties.getProperty(propName);
            if (!startingUserProperties.containsKey(propName)) {
                // found a new entry
                return true;
            } else {
                String startValue = startingUserProperties.getProperty(propName);
                if (startValue.compareToIgnoreCase(propValue) != 0) {
                    // found an entry with a different value
                    return true;
                }
            }
        }
        return false;
    }

    private void updateUserPreferencesFromPreferenceSets() {
        for (Enumeration en = getPreferenceSets().preorderEnumeration(); en.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            if (node.getUserObject() instanceof CMBPreferenceSet) {
                CMBPreferenceSet ps = (CMBPreferenceSet) node.getUserObject();
                updateUserPreferencesFromPreferenceSet(ps);
            }
        }
    }

    /* package */
    void updateUserPreferencesFromPreferenceSet(CMBPreferenceSet ps) {
        Properties psProperties = ps.exportAction();
        if (psProperties != null) {
            updateUserPreferencesFromProperties(psProperties);
        }
    }

    private boolean keyExists(Preferences p, String s) {
        String k[] = null;
        try {
            // If the keys cannot be read, the key is reported as missing. Callers then treat it as
            // absent and write it.
            k = p.keys();
        } catch (BackingStoreException e) {
            return false;
        }

        int n = k.length;
        int i = 0;
        for (; i < n && !k[i].equals(s); i++)
            ;
        return i < n;
    }

    private static boolean systemPrefsAuthorization() {
        try {
            // Write access is probed by toggling a stored flag and flushing it, so each successful
            // call changes the stored value. A failed flush or a SecurityException means the node
            // cannot be written.
            Preferences systemPrefs = Preferences.systemNodeForPackage(CMBGenericDocViewer.class);
            boolean oldValue = systemPrefs.getBoolean("SystemPrefsUpdateTest", false);
            systemPrefs.putBoolean("SystemPrefsUpdateTest", !oldValue);
            systemPrefs.flush();
        } catch (BackingStoreException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }

    // Layouts: 0 tabbed, 1 horizontal split, 2 vertical split, 3 thumbnails only, 4 single
    public void setViewerLayout(int viewerLayout) {

        //do nothing if the same layout is already applied
        if (currentLayout.getViewType() == viewerLayout) {
            return;
        }
        //if the thumbnails aren't docked, they need to be docked
        if (!areThumbnailsDocked()) {
            dockThumbnails(true);
        }

        // Scroll locking is kept only when the target is one of the split layouts, 1 or 2.
        if (isScrollingLocked() &&
            viewerLayout != LAYOUT_SPLIT_HORIZONTAL &&
            viewerLayout != LAYOUT_SPLIT_VERTICAL) {
            _unlockScrolling();
        }

        // This is recorded before the old layout is disposed, so getPreviousLayout reports the
        // layout that was replaced.
        previousLayout = currentLayout.getViewType();
        if (viewerLayout == LAYOUT_TABBED) {
            if (currentLayout != null) {
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PTabbedViewerLayout(this);
        } else if (viewerLayout == LAYOUT_SPLIT_HORIZONTAL) {
            if (currentLayout != null) {
                // Switching between the two split layouts keeps the existing split and only flips
                // its orientation. This early return skips the re-add, tab placement and keyboard
                // re-registration below.
                if (currentLayout.getViewType() == LAYOUT_SPLIT_VERTICAL) {
                    ((PSplitViewerLayout) currentLayout).setHorizontalSplit(true);
                    currentLayout.getViewerComponent().requestFocus();
                    return;
                }
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PSplitViewerLayout(this, true);
        } else if (viewerLayout == LAYOUT_SPLIT_VERTICAL) {
            if (currentLayout != null) {
                if (currentLayout.getViewType() == LAYOUT_SPLIT_HORIZONTAL) {
                    ((PSplitViewerLayout) currentLayout).setHorizontalSplit(false);
                    currentLayout.getViewerComponent().requestFocus();
                    return;
                }
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PSplitViewerLayout(this, false);
        } else if (viewerLayout == LAYOUT_THUMBNAILS_ONLY) {
            if (currentLayout != null) {
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PThumbnailsOnlyViewerLayout(this);
        } else if (viewerLayout == LAYOUT_SINGLE) {
            if (currentLayout != null) {
                toolbarsPanel.remove(currentLayout.getViewerComponent());
                currentLayout.dispose();
            }

            currentLayout = new PSingleViewerLayout(this);
        }

        // Values outside 0 to 4 match no branch, so the current layout stays and its component is
        // added again here. The component is added before tab placement is set and keyboard
        // actions are registered again.
        toolbarsPanel.add(currentLayout.getViewerComponent(), BorderLayout.CENTER);
        toolbarsPanel.validate();
        currentLayout.setTabPlacement(tabPosition);
        reregisterKeyboardActions();

        //move the focus to the component in the newly selected layout
        currentLayout.getViewerComponent().requestFocus();
    }

    /* package */
    int getPreviousLayout() {
        return previousLayout;
    }

    public int getViewerLayout() {
        return currentLayout.getViewType();
    }

    // The private inner class PropertyHandler, when activated by this viewer,
    // handles all of the property updates for the viewer.
    private class PropertyHandler implements PropertyChangeListener {

        /**
         * Property names are matched ignoring case.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equalsIgnoreCase("Annotations.show")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                if (annoServices != null) {
                    if (getSelectedModel() != null) {
                        _showAnnotations(newValue.booleanValue());
                    }
                    CMBAnnotationSet[] sets = annoServices.getAllAnnotationSets();
                    for (int i = 0; i < sets.length; i++) {
                        CMBAnnotationSet set = sets[i];
                        CMBPageAnnotation[] annos = set.getPageAnnotations();
                        for (int j = 0; j < annos.length; j++) {
                            CMBPageAnnotation a = annos[j];
                            if (newValue.booleanValue() == true) {
                                a.pleaseDraw();
                            } else {
                                a.dontDraw();
                            }
                        }
                    }
                }
                validate();
            } else if (evt.getPropertyName().equalsIgnoreCase("Annotations.immediatePreview")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty(
                        "Annotations.immediatePreview", configProperties, newValue);
                if (annoServices != null) {
                    CMBAnnotationSet[] sets = annoServices.getAllAnnotationSets();
                    for (int i = 0; i < sets.length; i++) {
                        CMBAnnotationSet set = sets[i];
                        CMBPageAnnotation[] annos = set.getPageAnnotations();
                        for (int j = 0; j < annos.length; j++) {
                            CMBPageAnnotation a = annos[j];
                            a.setApplyNow(newValue.booleanValue());
                        }
                    }
                }
            } else if (evt.getPropertyName().equalsIgnoreCase("Annotations.visibleWhileDrag")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty(
                        "Annotations.visibleWhileDrag", configProperties, newValue);
                if (annoServices != null) {
                    CMBAnnotationSet[] sets = annoServices.getAllAnnotationSets();
                    for (int i = 0; i < sets.length; i++) {
                        CMBAnnotationSet set = sets[i];
                        CMBPageAnnotation[] annos = set.getPageAnnotations();
                        for (int j = 0; j < annos.length; j++) {
                            CMBPageAnnotation a = annos[j];
                            a.setVisibleWhileDragging(newValue.booleanValue());
                        }
                    }
                }
            } else if (evt.getPropertyName().equalsIgnoreCase("AnnotationTool.sticky")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty(
                        "AnnotationTool.sticky", configProperties, newValue);
                _setAnnotationToolSticky(newValue.booleanValue());
            } else if (evt.getPropertyName().equalsIgnoreCase("History.queue")) {
                Integer newValue = (Integer) evt.getNewValue();
                // activeViewers must be set before this event arrives. The new length is applied
                // to every open viewer and then stored.
                for (Enumeration en = activeViewers.elements(); en.hasMoreElements();) {
                    PSingleDocViewer v = (PSingleDocViewer) en.nextElement();
                    v.getDocModel().getTaskManager().setMaxHistoryLength(newValue.intValue());
                }
                PViewerUtilities.setIntegerProperty(
                        "History.queue", configProperties, newValue);
            } else if (evt.getPropertyName().equalsIgnoreCase("Document.rotate")) {
                String documentRotation = (String) evt.getNewValue();
                PViewerUtilities.setStringProperty("Document.rotate", configProperties, documentRotation);
            } else if (evt.getPropertyName().equalsIgnoreCase("Document.invert")) {
                Boolean documentInvert = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty("Document.invert", configProperties, documentInvert);
            } else if (evt.getPropertyName().equalsIgnoreCase("Document.enhance")) {
                Boolean documentEnhance = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty("Document.enhance", configProperties, documentEnhance);
            } else if (evt.getPropertyName().equalsIgnoreCase("Document.ocr")) {
                Boolean documentOCR = (Boolean) evt.getNewValue();
                PViewerUtilities.setBooleanProperty("Document.ocr", configProperties, documentOCR);
            } else if (evt.getPropertyName().equalsIgnoreCase("Zoom.factor")) {
                Integer newValue = (Integer) evt.getNewValue();
                double dVal = newValue.doubleValue();
                // Only percentages from 1 to 100 are accepted: 75 is applied as 0.75 to every
                // active viewer. A value such as 0 or 150 is ignored and not stored.
                if (dVal > 0.0 && dVal <= 100.0) {
                    dVal = dVal / 100.0;
                    for (Enumeration en = activeViewers.elements(); en.hasMoreElements();) {
                        PSingleDocViewer v = (PSingleDocViewer) en.nextElement();
                        v.getDocModel().setZoomFactor(dVal);
                    }
                    PViewerUtilities.setIntegerProperty(
                            "Zoom.factor", configProperties, newValue);
                }
            } else if (evt.getPropertyName().equalsIgnoreCase("Zoom.default")) {
                String zoomOption = (String) evt.getNewValue();
                PViewerUtilities.setStringProperty("Zoom.default", configProperties, zoomOption);
            } else if (evt.getPropertyName().equalsIgnoreCase("Appearance.tab.indicate")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                checkToIndicateDocument();
                indicateViewedDocuments(newValue.booleanValue());
                PViewerUtilities.setBooleanProperty(
                        "Appearance.tab.indicate", configProperties, newValue);
            } else if (evt.getPropertyName().equalsIgnoreCase("Appearance.tab.fontstyle")) {
                String newValue = (String) evt.getNewValue();
                PViewerUtilities.setStringProperty(
                        "Appearance.tab.fontstyle", configProperties, newValue);
                // The client property Appearance.tab.indicate must already hold a Boolean here.
                boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate")).booleanValue();
                indicateViewedDocuments(indicate);
            } else if (evt.getPropertyName().equalsIgnoreCase("Appearance.tab.color")) {
                String newValue = (String) evt.getNewValue();
                PViewerUtilities.setColorProperty(
                        "Appearance.tab.color", configProperties, newValue);
                boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate")).booleanValue();
                indicateViewedDocuments(indicate);
            } else if (evt.getPropertyName().equalsIgnoreCase("Appearance.tab.delay")) {
                Integer newValue = (Integer) evt.getNewValue();
                PViewerUtilities.setIntegerProperty(
                        "Appearance.tab.delay", configProperties, newValue);
                //Reset the timer based on the new delay time.
                boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate")).booleanValue();
                checkToIndicateDocument();
            } else if (evt.getPropertyName().equalsIgnoreCase("Thumbnailbar.show")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                _showThumbnails(newValue.booleanValue());
                validate();
            } else if (evt.getPropertyName().equalsIgnoreCase("ThumbnailSize")) {
                String sizeOption = (String) evt.getNewValue();
                setThumbnailsRelativeSize(sizeOption);
                validate();
            } else if (evt.getPropertyName().equalsIgnoreCase("Thumbnailbar.position")) {
                String newValue = (String) evt.getNewValue();
                _setThumbnailsPosition(newValue);
                validate();
            } else if (evt.getPropertyName().equalsIgnoreCase("Thumbnails.dock")) {
                Boolean newValue = (Boolean) evt.getNewValue();
                _dockThumbnails(newValue.booleanValue());
                validate();
            } else if (evt.getPropertyName().endsWith(".show")) {
                String propName = evt.getPropertyName();
                int endIndex = propName.lastIndexOf(".");
                String tbName = propName.substring(0, endIndex);
                Boolean newValue = (Boolean) evt.getNewValue();
                // Both listeners for this toolbar are detached while the change is applied and
                // attached again afterwards, so a change fired for the same names during the
                // update is not handled a second time.
                removePropertyChangeListener(tbName + ".show", propertyHandler);
                removePropertyChangeListener(tbName + ".position", propertyHandler);
                setToolbarVisible(tbName, newValue.booleanValue());
                validate();
                addPropertyChangeListener(tbName + ".show", propertyHandler);
                addPropertyChangeListener(tbName + ".position", propertyHandler);
            } else if (evt.getPropertyName().endsWith(".position")) {
                String propName = evt.getPropertyName();
                int endIndex = propName.lastIndexOf(".");
                String tbName = propName.substring(0, endIndex);
                removePropertyChangeListener(tbName + ".show", propertyHandler);
                removePropertyChangeListener(tbName + ".position", propertyHandler);
                String newValue = (String) evt.getNewValue();
                setToolbarPosition(tbName, newValue);
                addPropertyChangeListener(tbName + ".show", propertyHandler);
                addPropertyChangeListener(tbName + ".position", propertyHandler);
            }
        }
    }

    /**
     * One lock is shared by all viewer instances.
     */
    private static Object printMutex = new Object();
    
    PSingleDocViewer createSingleDocViewer(CMBDocument document, CMBAnnotationSet aset, String docName) {
        PSingleDocViewer viewer;
        if (document.getCanProvideViewer()) {
            // A viewer supplied by the document gets the name on its model. The built-in page
            // viewer takes it in its constructor.
            viewer = document.getViewerComponent(this, aset);
            viewer.getDocModel().setDocName(docName);
        }
        else {
            viewer = new PPageViewer(this, document, aset, docName);
        }
        return viewer;
    }      
    
    /*
     * find is an exchange point where we decide what type of find should
     * be done
     */
        
    void find() {
        
        if (!canFind())
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        
        // The option is read again on every call, so a change to "findDialog.new" applies to the
        // next find. It defaults to the old dialog.
        useNewFindDialog = Boolean.valueOf(configProperties.getProperty("findDialog.new", "false")).booleanValue();
                
        PFullSizeView view = getSelectedView();
        // When the selected view cannot search, find falls back to OCR, which throws if OCR find
        // is not possible either.
        if (view == null || !view.canFind()) {
            findWithOCR();
        }
        else {
            if (useNewFindDialog) {
                findWithPanel();
            }
            else {
                // The dialog is created once and reused.
                if (findDialog == null) findDialog = new PFindDialog(getOwningFrame(), this);
                findDialog.show();
            }
        }
    }

    /*
     * canFind asks our *current* view whether find related operations
     * should be enabled, falling back to OCR based find
     */
    public boolean canFind() {
        PFullSizeView view = getSelectedView();
        if (view != null && view.canFind())
            return true;
        else 
            return canFindWithOCR();
    }
    
    /*
     * Just like canFind but in this case limited to PDFs
     */
    public boolean canExtractText() {
        // Text extraction is offered only for PDFs whose view can search.
        PFullSizeView view = getSelectedView();
        if (view != null && view.canFind() &&
           view.getDocModel().getDocument().getMimeType().equalsIgnoreCase("application/pdf"))
            return true;
        else
            return false;
    }
    
    boolean canFindWithOCR() {
        // OCR find is offered only in the tabbed layout, and not while the queue still holds
        // documents for OCR.
        if (!(currentLayout instanceof PTabbedViewerLayout))
            return false;
        if (ocrQueue != null && ocrQueue.hasDocumentsOCR()) {  // OCR already in progress
            return false;
        }
        // This iterates a snapshot of the active viewers. The check is true as soon as one viewer
        // shows a page (page number > 0) whose document the services can OCR.
        Object[] pageViewers = activeViewers.toArray();
        if (pageViewers.length == 0)  // no active page viewers
            return false;
        boolean returnValue = true;
        for (int i = 0; i < pageViewers.length; i++) {
            PSingleDocViewer pageViewer = (PSingleDocViewer)pageViewers[i];
            PDocModel docModel    = pageViewer.getDocModel();
            boolean isDocNonEmpty = docModel != null && (docModel.getCurrentPageNumber() > 0);
            if (isDocNonEmpty && docServices.canOcr(docModel.getDocument())) {
                return true;
            }
        }
        return false;
    }
    
    public CMBLetters extractText() {
        try {
            PDocModel model = getSelectedModel();
            // extract the current page only
            if (model == null || !(model instanceof PPageModel))
                return null;
            // Only the current page is extracted. An IOException yields null.
            CMBPage page = getSelectedDocument().getPage(getCurrentPageNumber());
            return _extractText(page);
        } catch (IOException e) {
        }
        return null;
    }
    
    synchronized CMBLetters _extractText(CMBPage page) {
        CMBDocument document = page.getDocument();
        PSingleDocViewer viewer = getViewer(document);
        PDocModel model = null;
        if (viewer == null) return null;
        model = viewer.getDocModel();
        if (model != null && model instanceof PPageModel) {
            CMBLetters letters = page.extractText();
            // Listeners are notified only when letters were found, but the letters are returned
            // even when empty.
            if (letters != null && letters.getLetters() != null && letters.getLetters().length > 0) {
                // notify listeners that text was extracted for this page
                CMBGenericDocStateChangedEvent event =
                    new CMBGenericDocStateChangedEvent(this, document,
                        new int[]{page.getPageNumber()},
                        26);
                model.fireDocStateChangedEvent(event);
            }
            return letters;
        }
        return null;
    }
    boolean isFindActive() {
        boolean isFindActive = false;
        // Find is active only while the layout's find panel is on screen.
        if (currentLayout != null && currentLayout.getFindPanel() != null && currentLayout.getFindPanel().isShowing()) {
            isFindActive = true;
        }
        return isFindActive;
    }
    
    void findWithOCR() {
        if (!canFindWithOCR()) {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        }
        currentLayout.showFindPanel(true);
    }   

    void findWithPanel() {
        currentLayout.showFindPanel(true);
    }
    
    /*
     * find delegates to the view if the engine can find, otherwise
     * searches the pages using OCR.
     */
    
    public boolean find(String text, boolean matchCase, boolean reverse) {
        
        // When the engine can search the document itself, the selected view does the search.
        // Otherwise the pages are searched from the current page, queueing OCR for any page that
        // has no letters yet.
        if (getSelectedDocument().getEngine().canFind(getSelectedDocument().getDocumentHandle())) {
            PFullSizeView view = getSelectedView();
            if (view != null) {
                return view.find(text, matchCase, reverse);
            }
            return false;
        }
        else { // ocr find starting at the current page
            return findOnPage(getSelectedDocument(), 
                    getCurrentPageNumber(), text, matchCase, reverse, true);     
        }    
    }
    
    // find from the given page onwards (or backwards) in a document, performing OCR if necessary

    boolean findOnPage(CMBDocument document, int pageNum, String text, boolean matchCase,
                                             boolean reverse, boolean performOCR) {
        
        try {
            int pagecount = document.getPageCount();
            CMBPage page = document.getPage(pageNum);
            boolean hitFound = false;
            if (reverse) {
                do {
                    hitFound = findPrevOnPage(document, pageNum, text, matchCase, performOCR);
                    // Pages are numbered from 1, so the backward walk ends once the number reaches
                    // 0. Integer.MAX_VALUE tells findPrevOnPage to start at the last cached match
                    // of the earlier page.
                    if (!hitFound && --pageNum > 0) {
                        page = document.getPage(pageNum);
                        page.hitIndex = Integer.MAX_VALUE;
                    }
                }  while (!hitFound && pageNum > 0);
                return hitFound;
            } else {
                do {
                    hitFound = findNextOnPage(document, pageNum, text, matchCase, performOCR);
                    // Setting hitIndex to -1 makes findNextOnPage's "hitIndex + 1" begin at match
                    // 0 of the next page. The loop ends after the last page, pagecount.
                    if (!hitFound && ++pageNum <= pagecount) {
                        page = document.getPage(pageNum);
                        page.hitIndex = -1;
                    }
                }  while (!hitFound && pageNum <= pagecount);
                return hitFound;
            }
        } catch (Exception e){
            return false;
        }
    }
    
    private boolean canNextPage(int currentPageNumber) {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel)model).getPagePosition(currentPageNumber);
            int pageCount = ((PPageModel)model).getPageCount();
            // A page count of -1 means the count is not known, so the model is asked whether the
            // next position exists.
            if (pageCount > currentPagePosition) {
                value = true;
            } else if (pageCount == -1 && ((PPageModel)model).isValidPagePosition(currentPagePosition + 1)) {
                value = true;
            }
        }
        return value;
    }
    
    // count the matches on all pages in a document
    
    int findAll(CMBDocument document, String text, boolean matchCase) throws java.io.IOException {
        // PDFs rely on their text layer and other types on OCR. The count is 0 when that data is
        // not valid.
        if (document.getMimeType().equalsIgnoreCase("application/pdf")) {
            if (!document.isTextValid())
                return 0;
        } else {
            if (!document.isOCRValid())
                return 0;
        }
        int matchCount = 0;
        int pageCount = document.getPageCount();
        for (int i = 1; i <= pageCount; i++) {
            matchCount += findAllOnPage(document, i, text, matchCase);
        }
        return matchCount;
    }
    
    private void _ocrPage(CMBPage page) throws IOException {
        boolean needOcr = true;
        // don't ocr the page, just send it to the ocr Queue
        if (page.getLetters() == null) {
            POCRQueueItem item = new POCRQueueItem(this, page.getDocument(),
                    new int[]{page.getPageNumber()});
            ocrQueue.put(item);
        }
    }
    
    int findAllOnPage(CMBDocument document, int pageNumber, String text, boolean matchCase) {
        
        int matchCount = 0;
        try {
            CMBPage page = document.getPage(pageNumber);
            _ocrPage(page);
            
            // The cached matches are reused when the text and case mode are unchanged, so counting
            // does not search again.
            if (page.findPattern != null && page.findPattern.pattern().equals(text) &&
                ((page.findPattern.flags() & java.util.regex.Pattern.CASE_INSENSITIVE) == 0) == matchCase) {
                if (page.matchResults != null)
                    matchCount = page.matchResults.size();    
            }    
            else { 
                page.find(text, matchCase);
                if (page.matchResults != null)
                    matchCount = page.matchResults.size();
            }
        } catch (IndexOutOfBoundsException iob) {
        } catch (IOException e) {
        }
        return matchCount; 
    }


    private boolean findNextOnPage(CMBDocument document, int pageNumber, String text, 
                  boolean matchCase, boolean performOCR) {
        
        int hitIndex = -1;
        try {  
            CMBPage page = document.getPage(pageNumber);
            if (performOCR) {
                _ocrPage(page);
            }
            
            if (page.getLetters() == null || page.getLetters().getLetters() == null ||
                page.getLetters().getLetters().length==0) {   // letters could not be extracted
                return false;
            }
            
            // The cached result is reused only for the same text and the same case mode. A missing
            // CASE_INSENSITIVE flag means the pattern is case-sensitive, and that must equal
            // matchCase.
            if (page.findPattern != null && page.findPattern.pattern().equals(text) &&
                ((page.findPattern.flags() & java.util.regex.Pattern.CASE_INSENSITIVE) == 0) == matchCase) {
                hitIndex = page.hitIndex + 1;  // go to next match
            }    
            else { 
                // The cursor is reset before a new search so the first hit is match 0.
                page.hitIndex = -1;
                page.find(text, matchCase);
                hitIndex = page.hitIndex + 1;
            }
            if (page.matchResults == null || page.matchResults.size() == 0) {
                return false;
            }
            
            // Past the last match this returns false, so findOnPage moves on to the next page.
            if (hitIndex >= 0 && hitIndex < page.matchResults.size()) {
                page.hitIndex = hitIndex;
                setCurrentPageNumber(pageNumber);
                java.util.regex.MatchResult result = page.matchResults.get(hitIndex);

                // MatchResult.end() is exclusive, so end()-1 is the last matched letter. For
                // example, a match at 10..13 selects letters 10 to 12.
                java.awt.Polygon selectedPolygon = 
                    page.getLetters().getPolygonBounds(result.start(), (result.end()-1));
                
                // This assumes the selected model is a PPageModel.
                PPageModel pageModel = (PPageModel)getSelectedModel();
                java.awt.Polygon scaledPolygon = 
                    pageModel.getScaledPolygon(selectedPolygon);  // converts given docPolygon to viewPolygon 
                    // A view that cannot scroll to the hit still reports the match as found.
                    try {
                        moveCurrentViewRectangle(scaledPolygon.getBounds().x,
                                                 scaledPolygon.getBounds().y);
                    } catch (UnsupportedOperationException uox) {}
                
                // A forward search leaves the letter cursor at the first letter of the match.
                page.letterIndex = result.start();
                getSelectedModel().fireDocStateChangedEvent(CHANGETYPE_HIT_HIGHLIGHT);
                return true;
            }
            else {
                return false;
            }
        } catch (IndexOutOfBoundsException iob) {
        } catch (IOException e) {
        }
        return false;
    }
    
    private boolean findPrevOnPage(CMBDocument document, int pageNumber, String text, 
                  boolean matchCase, boolean performOCR) {
        
        int hitIndex = -1;
        try {
            CMBPage page = document.getPage(pageNumber);
            if (performOCR) {
                _ocrPage(page);
            }
            
            if (page.getLetters() == null || page.getLetters().getLetters() == null ||
                page.getLetters().getLetters().length==0) {   // letters could not be extracted
                return false;
            }
            
            if (page.findPattern != null && page.findPattern.pattern().equals(text) &&
            ((page.findPattern.flags() & java.util.regex.Pattern.CASE_INSENSITIVE) == 0) == matchCase) {
                // MAX_VALUE is set by findOnPage when it steps back onto this page, and it means
                // start at the last match.
                if (page.hitIndex == Integer.MAX_VALUE) {
                    hitIndex = page.matchResults.size() -1;
                } else
                    hitIndex = page.hitIndex -1;  // go to previous match
            }    
            else { 
                page.find(text, matchCase);
                hitIndex = page.matchResults.size() -1;  // start at the last match
            }

            if (page.matchResults == null || page.matchResults.size() == 0) {
                return false;
            }
            if (hitIndex >= 0 && hitIndex < page.matchResults.size()) {
                page.hitIndex = hitIndex;
                setCurrentPageNumber(pageNumber);
                java.util.regex.MatchResult result = page.matchResults.get(hitIndex);
                
                java.awt.Polygon selectedPolygon = 
                    page.getLetters().getPolygonBounds(result.start(), (result.end()-1));
                
                PPageModel pageModel = (PPageModel)getSelectedModel();
                java.awt.Polygon scaledPolygon = 
                    pageModel.getScaledPolygon(selectedPolygon);  // converts given docPolygon to viewPolygon 
                try {
                    moveCurrentViewRectangle(scaledPolygon.getBounds().x,
                                             scaledPolygon.getBounds().y);
                } catch (UnsupportedOperationException uox) {}
                
                // A backward search leaves the letter cursor at the last letter of the match.
                page.letterIndex = result.end() -1;
                getSelectedModel().fireDocStateChangedEvent(CHANGETYPE_HIT_HIGHLIGHT);
                return true;
            }
            else {
                return false;
            }
        } catch (IndexOutOfBoundsException iob) {
        } catch (IOException e) {
        }
        return false;
    }
    
    /*
     * continuous pagination
     */
    
    boolean isContinuousPaginationEnabled() { return continuousPaginationEnabled; }
    
    /*
     * Tabbed viewing state
     */
    
    void setSelectedViewTemporary(boolean selectedViewTemporary) { 
        this.selectedViewTemporary = selectedViewTemporary; 
    }
    
    public CMBBookmark[] getBookmarks() {
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            return ((PPageModel)model).getBookmarks();
        }
        // Callers should check canBookmark first. Models that are not page models throw instead of
        // returning null.
        throw new UnsupportedOperationException(); 
    }
    
    public void setBookmarks(CMBBookmark[] bookmarks) {
        PDocModel model = getSelectedModel();
        if (_canBookmark(model)) {
            ((PPageModel)model).setBookmarks(bookmarks);
            return;
        }
        throw new UnsupportedOperationException();
    }
    
    public boolean canBookmark() {
        PDocModel model = getSelectedModel();
        return _canBookmark(model);
    }
    
    private boolean _canBookmark(PDocModel model) {
        boolean supports = false;
        if (model != null && model instanceof PPageModel) {
            supports = true;
        }
        return supports;
    }
    
    /*
     * bookmarks
     */
    public void addBookmarksEditListener(CMBBookmarksEditListener listener) {
        if (bookmarksEditListeners == null)
            bookmarksEditListeners = new ArrayList();
        // The list is created on first use. The same listener added twice is notified twice.
        bookmarksEditListeners.add(listener);
    }
    
    public void removeBookmarksEditListener(CMBBookmarksEditListener listener) {
        if (bookmarksEditListeners != null)
            bookmarksEditListeners.remove(listener);
    }
    
    boolean fireBookmarksBeginEditingEvent(CMBDocument document) {
        boolean lockFailed = false;
        if (bookmarksEditListeners != null) {
            // All listeners share one event and are all called. Any of them can mark it failed,
            // and true means the lock failed. With no listeners the result is false.
            CMBBookmarksEditEvent ev = new CMBBookmarksEditEvent(document, null);
            for (int i = 0; i < bookmarksEditListeners.size(); i++) {
                CMBBookmarksEditListener l = (CMBBookmarksEditListener)bookmarksEditListeners.get(i);
                l.beginEditing(ev);
            }
            lockFailed = ev.getEventFailed();
        }
        return lockFailed;
    }
    
    boolean fireBookmarksEndEditingEvent(CMBDocument document, CMBBookmark[] newBookmarks) {
        boolean saveFailed = false;
        if (bookmarksEditListeners != null) {
            // The new bookmarks travel in one shared event. True means some listener reported that
            // the save failed.
            CMBBookmarksEditEvent ev = new CMBBookmarksEditEvent(document, newBookmarks);
            for (int i = 0; i < bookmarksEditListeners.size(); i++) {
                CMBBookmarksEditListener l = (CMBBookmarksEditListener)bookmarksEditListeners.get(i);
                l.endEditing(ev);
            }
            saveFailed = ev.getEventFailed();
        }
        return saveFailed;
    }
} // end-of-class CMBGenericDocViewer
