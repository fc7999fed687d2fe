package com.ibm.mm.viewer;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedEvent;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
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
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class CMBGenericDocViewer extends JPanel
	implements 	ChangeListener,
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

	//--- variables
	/**
	 * A list of SingleDocViewers managed by this view.
	 */
	private Vector activeViewers = null;
	/**
	 * A queue for document printing
	 */
	PPrintQueue printQueue = null;

	/**
	 * Annotation services object. Null if annotations are not used.
	 */
	private CMBAnnotationServices annoServices = null;

	/**
	 * Listeners for help requests, passed on to the dialogs shown by the viewer.
	 */
	private Vector docHelpListeners = new Vector();

	/**
	 * Print page format (among other things, contains orientation).
	 */
	private PageFormat pageFormat = null;
	/**
	 * Print preference hashtable.  A Hashtable of PageFormats. 
	 * The Key here is MIME type of the document and the Value is the PageFormat 	
	 */
	private Hashtable printPreference = new Hashtable();

	/**
	 * This is the action that is currently in process.
	 */
	private CMBViewerAction currentAction = null;
	
	/**
	 * All configuration options, saved as user properties
	 */
	private Properties configProperties = new Properties();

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
	 * Hashtable to hold custom printables
	 */
	private Hashtable customPrintables = new Hashtable();

	/**
	 * Whether the new print dialog is used (configuration option "printDialog.new").
	 */
	boolean useNewPrintDialog = false;
		
	/**
	 * The dialog that is being displayed now. 
	 */
	private JDialog dialogDisplayed = null;

	//---- indicate viewed docs
	private Timer docViewedTimer = null;

	/**
	 * Current layout class used in the viewer
	 */
	PViewerLayout currentLayout;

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

}
