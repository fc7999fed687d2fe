package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBSelectedAnnotationToolChangedEvent;
import com.ibm.mm.viewer.annotation.CMBSelectedAnnotationToolChangedListener;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.print.PageFormat;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Top-level panel hosting the document viewers. It listens to annotation, document state and
 * clipboard events so that tool states and annotation editability follow the selected document.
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
	
	// active toolbars, viewers and actions
	private Hashtable activeToolbars = null;
	private Vector activeViewers = null;
	private Hashtable actions = null;
	
	// the print queue
	PPrintQueue printQueue = null;
	POCRQueue ocrQueue = null;
	
	/**
	 * While true, the print status listener returns at once.
	 */
	private boolean isTerminating = false;  // In disposal mode;
	private PSingleDocViewer selectedViewer;
	
	private PToolbarsBorderLayout toolbarsBorderLayout;
	private JPanel toolbarsPanel;
	
	private String thumbnailsPosition = "East";
	private String thumbnailsRelativeSize = "medium";
	private Dimension thumbnailSize;
	
	// thumbnailWindow is used for displaying thumbnails in a window.
	JFrame thumbnailWindow = null;
	private boolean thumbnailsDocked = true;
	
	private CMBStreamingDocServices docServices = null;
	private CMBAnnotationServices annoServices = null;
	
	// Event Listeners
	private Vector docOpenListeners = new Vector();
	private Vector docSelectListeners = new Vector();
	private Vector docStateChangedListeners = new Vector();
	private ArrayList docSaveListeners = new ArrayList();
	private Vector docClosedListeners = new Vector();
	private Vector docHelpListeners = new Vector();
	private ArrayList docPrintStatusListeners = new ArrayList();
	

	// Application status
	private boolean isEditable = false;

	// Useful constants
	private static final String VIEWER_CONFIG_DELIM = ",";

	// Local clipboard
	Clipboard localClipboard = new Clipboard("Generic Doc Viewer local clipboard");

	private PageFormat pageFormat = null;

	private boolean bShowThumbnails = true;

	// -- cursor --
	private Hashtable cursorTable = new Hashtable();

	// User defined print options

	private Hashtable printPreference = new Hashtable();

	// -- Actions --
	// Current drawing mode
	// -- popup menu --
	private CMBViewerAction currentAction = null;
	private JPopupMenu pagePopupMenu = null;
	private JPopupMenu doctabPopupMenu = null;
	private JPopupMenu annoPopupMenu = null;
	private JPopupMenu thumbPopupMenu = null;
	private JPopupMenu selectAreaPopupMenu = null;
    private boolean selectInShow = true;
    // holds the effective configuration properties in a Properties object
    private Properties configProperties = new Properties();

	// holds the system-wide configuration properties in a Properties object
	private Properties systemProperties = new Properties();
	
	private PropertyHandler propertyHandler = new PropertyHandler();

	// contains a copy of all preferences stored in user-level preference nodes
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
	private boolean systemPrefsUpdateAccess = false;
	

	DefaultMutableTreeNode preferenceSets = null;
	Hashtable customPreferenceSets = new Hashtable();
	
	private boolean pageManipulationEnabled = false;
	private boolean confirmPageDelete = false;
	private boolean continuousPaginationEnabled = false;
	private boolean multiplePageSelectionEnabled;
	
	private boolean scrollingLocked = false;
	
	private boolean selectedViewTemporary = false;
	
	private boolean createDocumentPrivilege = true;
	private String  newDocumentMimetype = null;
	
	private PExportDocumentDialog exportDialog = null;
	
	private Hashtable customPrintables = new Hashtable();
	boolean useNewPrintDialog = false;
	boolean useNewFindDialog = false;
	
	// dialog currently being displayed
	private JDialog dialogDisplayed = null;

	private int toolbarOrder = 0;
	
	private Timer docViewedTimer = null;
	
	PViewerLayout currentLayout;
	int previousLayout = 0;
	int tabPosition = 1;
	PFindDialog findDialog;
	private int currentMode = 111;
	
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
					case 1:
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
					case 3:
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
	
} // end-of-class CMBGenericDocViewer
