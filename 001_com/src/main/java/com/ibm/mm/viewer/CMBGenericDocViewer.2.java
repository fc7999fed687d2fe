package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDefaultsChangedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationDefaultsChangedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.print.CancelablePrintJob;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A Swing panel that shows documents and relays its own opened, selected, state-changed, save and
 * print-status events. Each kind has its own listener list. Every list is called synchronously, in
 * registration order, on the thread that fires the event.
 */
public class CMBGenericDocViewer extends JPanel
      implements ChangeListener, CMBAnnotationCreatedListener,
		 CMBAnnotationDeletedListener,
		 CMBAnnotationPropertiesUpdatedListener,
		 CMBAnnotationReorderedListener, CMBAnnotationMovedListener, 
		 CMBAnnotationResizedListener, CMBAnnotationSelectedListener, 
		 CMBDocStateChangedListener, CMBGenericDocStateChangedListener,
		 ClipboardOwner, CMBViewerConstants
{
  private Hashtable activeToolbars = null;
  private PToolbarsBorderLayout toolbarsBorderLayout;
  private JPanel toolbarsPanel;

    private String thumbnailsPosition = "East";
    private String thumbnailsRelativeSize = "medium";
    private Dimension thumbnailSize;
    private boolean thumbnailsDocked = true;

  private CMBAnnotationServices annoServices = null;

  /**
   * The listener lists accept duplicates, and a listener added twice is called twice. A remove
   * takes out only the first matching entry.
   */
  private Vector docOpenListeners = new java.util.Vector();
  private Vector docSelectListeners = new java.util.Vector();
  private Vector docStateChangedListeners = new java.util.Vector();
  private ArrayList docSaveListeners = new ArrayList();
  private ArrayList docPrintStatusListeners = new ArrayList();
  private boolean bShowThumbnails = true;

  private JPopupMenu pagePopupMenu = null;
  private JPopupMenu doctabPopupMenu = null;
  private JPopupMenu annoPopupMenu = null;
  private JPopupMenu thumbPopupMenu = null;
  private JPopupMenu selectAreaPopupMenu = null;

  private Properties configProperties = new Properties();
  private PropertyHandler propertyHandler = new PropertyHandler();
  private Preferences userPrefs = null;

  DefaultMutableTreeNode preferenceSets = null;
  private boolean   pageManipulationEnabled = false;
  private boolean   confirmPageDelete = false;
  private boolean   continuousPaginationEnabled = false;
  private boolean   multiplePageSelectionEnabled;
  private String    newDocumentMimetype = null;
  PViewerLayout        currentLayout;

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
   * The loop reads the list size on every pass. The list is not copied before dispatch.
   */
  private void fireCMBDocStateChangedEvent(CMBGenericDocStateChangedEvent docStateChangedEvent)
  {
    for (int i = 0; i < docStateChangedListeners.size(); i++)
    {
      CMBGenericDocStateChangedListener listener = (CMBGenericDocStateChangedListener) docStateChangedListeners.elementAt(i);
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

}
